/*
 * Drives the full-screen player for the current playlist item: a swipeable cover pager, artist and
 * song text, play/pause, seek bar, record, download/remove, favorites and an overflow menu. State
 * comes from the playlist manager in onResume through init, which is rerun whenever the manager
 * reports an item change. Updates then arrive through the playlist, progress, record-state,
 * metadata and file callbacks registered in onResume and dropped in onPause. Swiping the pager
 * changes the playing item only after a short delay, and the fields mRadioItem and
 * mCoverFlowAdapter are shared by every callback.
 */
package ru.fenledor.record.station;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.devbrackets.android.playlistcore.event.MediaProgress;
import com.devbrackets.android.playlistcore.listener.PlaylistListener;
import com.devbrackets.android.playlistcore.listener.ProgressListener;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import ru.fenledor.record.App;
import ru.fenledor.record.DarkFragment;
import ru.fenledor.record.NavActivity;
import ru.fenledor.record.R;
import ru.fenledor.record.data.RadioItem;
import ru.fenledor.record.data.Track;
import ru.fenledor.record.grid.GridItem;
import ru.fenledor.record.manager.FileManager;
import ru.fenledor.record.manager.FilesCallback;
import ru.fenledor.record.manager.PlaylistManager;
import ru.fenledor.record.view.CircleProgressBar;

public class StationDetailFragment extends DarkFragment implements PlaylistListener<RadioItem>, PlaylistManager.OnRecordStateListener, ProgressListener, FilesCallback, PlaylistManager.RadioMetaUpdateListener {

    /**
     * Delay in milliseconds between a page being selected in the cover pager and the playlist
     * switching to it, so that swiping across several pages only starts the last one.
     */
    private static final int PLAY_DELAY = 500;

    @BindView(R.id.radioPager)
    ViewPager mCoverFlow;

    @BindView(R.id.artist)
    TextView mArtistTextView;

    @BindView(R.id.song)
    TextView mSongTextView;

    @BindView(R.id.duraion)
    TextView mDurationTextView;

    @BindView(R.id.currentPosition)
    TextView mCurrentPositionTextView;

    @BindView(R.id.seekbar)
    SeekBar mSeekBar;

    @BindView(R.id.play_pause)
    ImageButton mPlayPauseButton;

    @BindView(R.id.left_nav)
    ImageButton mPreviousButton;

    @BindView(R.id.right_nav)
    ImageButton mNextButton;

    @BindView(R.id.record)
    ImageButton mRecordButton;

    @BindView(R.id.more)
    ImageButton mMoreButton;
    @BindView(R.id.loader)
    ProgressBar mLoader;
    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.collapse)
    ImageButton mCollapseButton;
    @BindView(R.id.download)
    ImageButton mDownloadButton;
    @BindView(R.id.remove)
    ImageButton mRemoveButton;
    @BindView(R.id.progressBar)
    CircleProgressBar mCircleProgressBar;

    /**
     * Created in a field initializer, so it posts to the looper of the thread that constructs the
     * fragment; its only job here is the delayed page-to-playlist switch.
     */
    Handler mHandler = new Handler();

    private Context mContext;
    private SliderAdapter mCoverFlowAdapter;

    /**
     * Item whose details are on screen; reassigned by init and by page selection, and read lazily
     * by click lambdas, so menu actions act on whatever item is shown at click time.
     */
    RadioItem mRadioItem;
    private FileManager mFileManager;

    private static final int MENU_TRACKLIST_ITEM = 0;
    private static final int MENU_FAVORITES_ITEM = 1;
    private static final int MENU_MESSAGE_ITEM = 2;

    /**
     * Both the song and artist views share this listener, so a long press on either offers one
     * entry that passes the whole item's string form to App.copy; returning false leaves the click
     * open to other handlers.
     */
    View.OnCreateContextMenuListener mTrackNameContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(Menu.NONE, MENU_FAVORITES_ITEM, Menu.NONE, R.string.context_copy)
                    .setOnMenuItemClickListener(item -> {
                        App.copy(mRadioItem.toString());
                        return false;
                    });

        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Tells the playlist manager a user drag began, so progress updates do not fight the
            // finger.
            mPlaylistManager.invokeSeekStarted();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Only the final thumb position is sent; its units match MediaProgress positions
            // because onProgressUpdated sets the bar's max from the duration.
            mPlaylistManager.invokeSeekEnded(seekBar.getProgress());
        }
    };

    ViewPager.OnPageChangeListener mCoverFlowListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The pager position is used directly as a playlist index, which holds because the
            // adapter is built from the manager's items in the same order.
            mRadioItem = mPlaylistManager.getItem(position);
            if (mRadioItem != null) {
                setTitle(mRadioItem.getTitle());
                setTrack(mRadioItem);
                // Clears every pending message on the handler, cancelling a switch posted by an
                // earlier swipe; with a 500 ms delay, swiping from page 2 to 3 to 4 within that
                // time plays only page 4.
                mHandler.removeCallbacksAndMessages(null);
                // No switch is posted when the page already matches the playing position, as
                // happens when initCoverFlow moves the pager to the current item.
                if (mPlaylistManager.getCurrentPosition() != position) {
                    mHandler.postDelayed(() -> {
                        mPlaylistManager.setCurrentPosition(position);
                        // The second play argument is the inverse of whether playback was PLAYING
                        // at switch time, so a playing station hands over to a playing one and a
                        // paused one stays idle.
                        boolean autoStart = mPlaylistManager.getCurrentPlaybackState() == PlaylistServiceCore.PlaybackState.PLAYING;
                        mPlaylistManager.play(0, !autoStart);
                    }, PLAY_DELAY);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * No arguments are stored; all state is read from the playlist manager when the fragment
     * resumes.
     */
    public static StationDetailFragment newInstance() {
        return new StationDetailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFileManager = App.getApplication().getFileManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view is rebuilt from the manager before listeners are registered, so the screen
        // matches playback even if events were missed while paused.
        mRadioItem = mPlaylistManager.getCurrentItem();
        init(mRadioItem, mPlaylistManager.isNextAvailable(), mPlaylistManager.isPreviousAvailable());
        mPlaylistManager.registerPlaylistListener(this);
        mPlaylistManager.registerRecordStateListener(this);
        mPlaylistManager.registerProgressListener(this);
        mPlaylistManager.registerMetaUpdateListener(this);
        mFileManager.registerFilesCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mPlaylistManager.unRegisterPlaylistListener(this);
        mPlaylistManager.unregisterRecordStateListener(this);
        mPlaylistManager.unRegisterProgressListener(this);
        mPlaylistManager.unRegisterMetaUpdateListener(this);
        // The pager listener is removed here and re-added by initCoverFlow, so a pending swipe
        // cannot register a second copy after resume.
        mCoverFlow.removeOnPageChangeListener(mCoverFlowListener);
        mFileManager.unregisterFilesCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_station_detail, container, false);
        ButterKnife.bind(this, view);
        // Kept for popup menus and dialogs, which need a themed context from the inflated view.
        mContext = view.getContext();

        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        // Seeking is blocked for streams (audio type 0) and when nothing is loaded
        mSeekBar.setOnTouchListener((v, event) -> mRadioItem == null || mRadioItem.getAudioType() == PlaylistManager.TYPE_STREAM);
        // The back press it triggers is the only way this screen closes itself apart from the menu
        // actions that close the player.
        initCollapseButton();

        // The ad view starts in whatever state the layout gives it; the listener below hides it on
        // a load failure and shows it once an ad arrives.
        view.findViewById(R.id.appBarLine).setVisibility(View.GONE);
        AdView adView = view.findViewById(R.id.adView);
        initAds(adView);

        mSongTextView.setOnCreateContextMenuListener(mTrackNameContextMenuListener);
        mArtistTextView.setOnCreateContextMenuListener(mTrackNameContextMenuListener);
        return view;
    }

    public void initAds(AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void initMoreButton(RadioItem radioItem) {
        // The switch reads the audio type of the item passed in, while every other line reads
        // mRadioItem at click time, so the menu is rebuilt per click but the type is fixed when
        // this listener is set.
        View.OnClickListener moreClickListener = view -> {
            PopupMenu popupMenu = new PopupMenu(mContext, view);

            switch (radioItem.getAudioType()) {
                case PlaylistManager.TYPE_STREAM:
                    popupMenu.inflate(R.menu.stream);
                    // Menu entries are found by position, not id, so reordering the stream or
                    // audio menu resources changes which entry is hidden; the message entry shows
                    // only for items whose radio prefix is "rr".
                    final MenuItem messageItem = popupMenu.getMenu().getItem(2);
                    messageItem.setVisible(mRadioItem.getRadioPrefix() != null && mRadioItem.getRadioPrefix().equals("rr"));
                    break;
                case PlaylistManager.TYPE_TRACK:
                    popupMenu.inflate(R.menu.audio);
                    // The audio menu's first entry shows only when the item has a tracklist to
                    // display.
                    popupMenu.getMenu().getItem(0).setVisible(mRadioItem.getTracklist() != null);
                    break;
                default:
                    break;
            }

            MenuItem favoriteItem = popupMenu.getMenu().getItem(1);
            // Checked state is read from the database on each open, so a change made elsewhere is
            // reflected next time the menu appears.
            favoriteItem.setChecked(App.getDbHelper().isFavorites(mRadioItem));

            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.top:
                        // The grid type passed to loadFragment picks the screen in the UI action
                        // listener. The player is closed after the fragment is loaded.
                        mUiActionListener.loadFragment(GridItem.TOP, mRadioItem.getId());
                        mUiActionListener.onUIAction(NavActivity.UI_COMMANDS.CLOSE_PLAYER);
                        break;
                    case R.id.playlist:
                        mUiActionListener.showPlaylist(mRadioItem.toString(), mRadioItem.getTracklist());
                        break;
                    case R.id.send_message:
                        mUiActionListener.showMessageWindow();
                        break;
                    case R.id.favorite:
                        // The menu's checked mark is the toggle's source of truth: a checked item
                        // is removed from favorites and unchecked, otherwise added and checked.
                        if (item.isChecked()) {
                            App.getDbHelper().removeFavorite(mRadioItem);
                            item.setChecked(false);
                        } else {
                            App.getDbHelper().addFavorite(mRadioItem);
                            item.setChecked(true);
                        }
                        break;
                    case R.id.history:
                        mUiActionListener.loadFragment(GridItem.HISTORY, mRadioItem.getId());
                        mUiActionListener.onUIAction(NavActivity.UI_COMMANDS.CLOSE_PLAYER);
                        break;
                    case R.id.quality:
                        showBitratePicker();
                        break;
                    case R.id.share:
                        App.share(mRadioItem.toString());
                        break;
                }
                return false;
            });
            popupMenu.show();
        };
        mMoreButton.setOnClickListener(moreClickListener);
    }

    private void showBitratePicker() {
        // Choices come from the manager's BITRATES list and the current choice is its index in
        // that list from getBitrate.
        String[] list = PlaylistManager.BITRATES;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.stream_quality))
                .setCancelable(true)
                .setSingleChoiceItems(list, PlaylistManager.getBitrate(), (dialog, item) -> {
                    // The new index is stored first and the track restarted so the stream is
                    // reopened at the chosen quality; the dialog then closes on the first pick.
                    mPlaylistManager.setBitrate(item);
                    mPlaylistManager.restartTrack();
                    dialog.cancel();
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void initCollapseButton() {
        mCollapseButton.setVisibility(View.VISIBLE);
        mCollapseButton.setOnClickListener(view -> getActivity().onBackPressed());
    }

    /**
     * INVISIBLE rather than GONE keeps the arrow slots in the layout, so the controls do not shift
     * when an end of the playlist is reached.
     */
    private void initArrows(boolean nextAvailable, boolean prevAvailable) {
        if (nextAvailable) {
            mNextButton.setVisibility(View.VISIBLE);
        } else {
            mNextButton.setVisibility(View.INVISIBLE);
        }
        if (prevAvailable) {
            mPreviousButton.setVisibility(View.VISIBLE);
        } else {
            mPreviousButton.setVisibility(View.INVISIBLE);
        }
        // The count is captured now, so init must run initCoverFlow before this method or the
        // arrows would wrap on a stale size.
        int size = mCoverFlowAdapter.getCount();
        // Arrows wrap around: with 5 pages, next from page 4 gives (4+1+5)%5 = 0 and previous from
        // page 0 gives (0-1+5)%5 = 4.
        mNextButton.setOnClickListener(view -> mCoverFlow.setCurrentItem((mCoverFlow.getCurrentItem() + 1 + size) % size));
        mPreviousButton.setOnClickListener(view -> mCoverFlow.setCurrentItem((mCoverFlow.getCurrentItem() - 1 + size) % size));
    }

    //Gets the text from the RadioItem object
    final void setTrack(RadioItem item) {
        String artist = item.getArtist();
        String track = item.getSong();

        // Null song or artist becomes empty text, so values from the previous item are always
        // cleared.
        if (track != null) {
            mSongTextView.setText(track);
        } else {
            mSongTextView.setText("");
        }

        if (artist != null) {
            mArtistTextView.setText(artist);
        } else {
            mArtistTextView.setText("");
        }
    }

    /**
     * Three display states: PLAYING shows a pause button, PREPARING hides the button behind the
     * loader, and any other state shows play; the click listener is replaced each time to match
     * the icon.
     */
    private void initPlayPauseButton(PlaylistServiceCore.PlaybackState playbackState) {
        if (playbackState == PlaylistServiceCore.PlaybackState.PLAYING) {
            mLoader.setVisibility(View.GONE);
            mPlayPauseButton.setVisibility(View.VISIBLE);
            mPlayPauseButton.setImageResource(R.drawable.ic_pause);
            mPlayPauseButton.setOnClickListener(view -> {
                mPlaylistManager.invokePause();
            });
        } else if (playbackState == PlaylistServiceCore.PlaybackState.PREPARING) {
            mLoader.setVisibility(View.VISIBLE);
            mPlayPauseButton.setVisibility(View.GONE);
        } else {
            mLoader.setVisibility(View.GONE);
            mPlayPauseButton.setImageResource(R.drawable.ic_play_arrow);
            mPlayPauseButton.setVisibility(View.VISIBLE);
            mPlayPauseButton.setOnClickListener(view -> {
                mPlaylistManager.invokePlay();
            });
        }
    }

    private void initRecordButton(RadioItem item) {
        // Recording is offered only for streams; the click listener is set either way, so
        // visibility alone controls access.
        if (item.getAudioType() == PlaylistManager.TYPE_STREAM) {
            mRecordButton.setVisibility(View.VISIBLE);
        } else {
            mRecordButton.setVisibility(View.GONE);
        }
        mRecordButton.setOnClickListener(view -> mPlaylistManager.invokeStartStopRecord());

        if (mPlaylistManager.isRecording()) {
            // Posted to the UI thread so this works when a record-state callback arrives on
            // another thread; the blink fades alpha 0 to 1 over 500 ms after a 500 ms offset, then
            // reverses forever until clearAnimation.
            getActivity().runOnUiThread(() -> {
                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(500);
                animation.setStartOffset(500);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setRepeatMode(Animation.REVERSE);
                mRecordButton.startAnimation(animation);
                mRecordButton.setImageResource(R.drawable.ic_record_fill);
            });
        } else {
            getActivity().runOnUiThread(() -> {
                mRecordButton.clearAnimation();
                mRecordButton.setImageResource(R.drawable.ic_record_stat);
            });
        }
    }

    private void initCoverFlow() {
        ArrayList<RadioItem> items;
        // The manager's items are copied so the adapter keeps its own list; when the manager has
        // none, the station list is used instead.
        if (mPlaylistManager.getItems() != null) {
            items = new ArrayList<>(mPlaylistManager.getItems());
        } else {
            items = mRadio.getStations();
        }

        // The adapter is rebuilt only when missing, when the first item's playlist id differs, or
        // when the count changes, so the same playlist keeps its existing pages; an empty list
        // would fail at items.get(0).
        if (mCoverFlowAdapter == null
                || mCoverFlowAdapter.getPlaylistId() != items.get(0).getPlaylistId()
                || mCoverFlowAdapter.getCount() != items.size()) {
            mCoverFlowAdapter = new SliderAdapter(getChildFragmentManager(), items);
            mCoverFlow.setAdapter(mCoverFlowAdapter);
        }
        // Remove-then-add keeps exactly one page listener attached however many times init runs.
        mCoverFlow.removeOnPageChangeListener(mCoverFlowListener);
        mCoverFlow.addOnPageChangeListener(mCoverFlowListener);
        // Since the pager is moved to the manager's current position, the resulting page selection
        // matches it and schedules no playback switch.
        mCoverFlow.setCurrentItem(mPlaylistManager.getCurrentPosition());
    }

    public void initDownloadRemoveButton(RadioItem radioItem) {
        // Streams hide both file buttons but leave the circular progress untouched; the other two
        // branches hide the progress, since a finished or absent download has none to show.
        if (radioItem.getAudioType() == PlaylistManager.TYPE_STREAM) {
            mDownloadButton.setVisibility(View.GONE);
            mRemoveButton.setVisibility(View.GONE);
        } else if (radioItem.hasLocalCopy()) {
            mCircleProgressBar.setVisibility(View.GONE);
            mDownloadButton.setVisibility(View.GONE);
            mRemoveButton.setVisibility(View.VISIBLE);
            // The lambda captures the radioItem argument, not the field, so the action targets the
            // item shown when init ran.
            mRemoveButton.setOnClickListener(view -> mFileActionListener.remove(radioItem));
        } else {
            mCircleProgressBar.setVisibility(View.GONE);
            mRemoveButton.setVisibility(View.GONE);
            mDownloadButton.setVisibility(View.VISIBLE);
            mDownloadButton.setOnClickListener(view -> mFileActionListener.download(radioItem));
        }
    }

    /**
     * Used to initialize all the state for this fragment.
     *
     * @param item         The current media item
     * @param nextEnabled  True if there is a next media item
     * @param prevEnabled  True if there is a previous media item
     */
    private void init(RadioItem item, boolean nextEnabled, boolean prevEnabled) {
        // A null item only clears the field; the views keep their previous content.
        mRadioItem = item;
        if (item != null) {
            setTitle(mRadioItem.getTitle());
            // Order matters: initArrows reads the adapter count that initCoverFlow sets up.
            initCoverFlow();
            initArrows(nextEnabled, prevEnabled);
            setTrack(item);
            initPlayPauseButton(mPlaylistManager.getCurrentPlaybackState());
            initRecordButton(item);
            initMoreButton(mRadioItem);
            initDownloadRemoveButton(item);
        }
    }

    @Override
    public void setTitle(String title) {
        mTitle.setText(title);
    }

    @Override
    public boolean onPlaylistItemChanged(@Nullable RadioItem currentItem, boolean hasNext, boolean hasPrevious) {
        // Each playlist item change rebuilds the whole screen rather than patching single views.
        init(currentItem, hasNext, hasPrevious);
        return false;
    }

    @Override
    public boolean onPlaybackStateChanged(@NonNull PlaylistServiceCore.PlaybackState playbackState) {
        initPlayPauseButton(playbackState);
        return false;
    }

    @Override
    public void OnRecordStateChanged(boolean isRecord) {
        // The isRecord value is not used; initRecordButton reads the state from the manager
        // instead.
        initRecordButton(mRadioItem);
    }

    @Override
    public void OnMetaUpdated(RadioItem item) {
        // Only the text is refreshed on a metadata update; title, buttons and pager stay as they
        // are.
        setTrack(item);
    }

    @Override
    public boolean onProgressUpdated(@NonNull MediaProgress progress) {
        // A duration of 0, as for a live stream, hides the seek controls; the visibility check
        // avoids repeating the hide on every tick. A negative duration matches neither branch and
        // changes nothing.
        if (progress.getDuration() == 0 && mSeekBar.getVisibility() == View.VISIBLE) {
            mSeekBar.setVisibility(View.GONE);
            mDurationTextView.setVisibility(View.GONE);
            mCurrentPositionTextView.setVisibility(View.GONE);
        } else if (progress.getDuration() > 0) {
            mSeekBar.setVisibility(View.VISIBLE);
            mDurationTextView.setVisibility(View.VISIBLE);
            mCurrentPositionTextView.setVisibility(View.VISIBLE);

            // Text is skipped when the position overshoots the duration, while the bar is still
            // updated below.
            if (progress.getPosition() <= progress.getDuration()) {
                mCurrentPositionTextView.setText(Track.readableDuration(progress.getPosition()));
                mDurationTextView.setText(Track.readableDuration(progress.getDuration()));
            }

            // Duration and position are cast to int for the SeekBar; the bar and the seek call in
            // onStopTrackingTouch share these units.
            mSeekBar.setMax((int) progress.getDuration());
            mSeekBar.setProgress((int) progress.getPosition());
        }

        return false;
    }

    @Override
    public void onFileProgress(String source, long progress, long total) {
        // Callbacks for other downloads are ignored by matching the source against the shown
        // item's media URL; the check for an activity avoids posting after the fragment is
        // detached.
        if (getActivity() != null && mRadioItem != null && source.equals(mRadioItem.getMediaUrl())) {
            getActivity().runOnUiThread(() -> {
                mCircleProgressBar.setVisibility(View.VISIBLE);
                mDownloadButton.setVisibility(View.GONE);
                mRemoveButton.setVisibility(View.GONE);

                // Progress is set before max, so the animation starts against the previous maximum
                // on the first tick.
                mCircleProgressBar.setProgressWithAnimation(progress);
                mCircleProgressBar.setMax(total);
            });
        }
    }

    @Override
    public void onFileDownloaded(String source, boolean result) {
        if (getActivity() != null && mRadioItem != null && source.equals(mRadioItem.getMediaUrl())) {
            // A successful download swaps to the remove button; a failed one brings back the
            // download button so the user can retry.
            if (result) {
                getActivity().runOnUiThread(() -> {
                    mCircleProgressBar.setVisibility(View.GONE);
                    mDownloadButton.setVisibility(View.GONE);
                    mRemoveButton.setVisibility(View.VISIBLE);
                });
            } else {
                getActivity().runOnUiThread(() -> {
                    mCircleProgressBar.setVisibility(View.GONE);
                    mRemoveButton.setVisibility(View.GONE);
                    mDownloadButton.setVisibility(View.VISIBLE);
                });
            }
        }
    }

    @Override
    public void onFileRemoved(RadioItem item) {
        // Items are matched by id, not by reference, since the removed item may be another
        // instance.
        if (item.getId() == mRadioItem.getId()){
            // Clearing the downloaded URI makes hasLocalCopy report no local file, so
            // initDownloadRemoveButton shows the download button again.
            mRadioItem.setDownloadedMediaUri(null);
            if (item.hasTrack()) {
                initDownloadRemoveButton(mRadioItem);
            }
            // The pager is refreshed, but a new adapter is built only if the playlist id or size
            // changed.
            initCoverFlow();
        }
    }
}
