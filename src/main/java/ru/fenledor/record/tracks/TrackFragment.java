/*
 * Shows RadioItem tracks in a RecyclerView, each marked with the current playback state, and keeps
 * rows in step with the playlist manager and file downloads. Tracks come either from newInstance
 * arguments read in onCreate or later through init. Until tracks are known, onCreateView shows the
 * loader. init builds a TrackRecyclerViewAdapter from mRadio's marked tracks, playback state
 * callbacks refresh them through swapTracks, and file callbacks redraw or drop single rows.
 * Listeners are registered in onResume and removed in onPause, so updates arrive only while the
 * fragment is resumed. mRadio, mPlaylistManager and the action listeners are inherited from
 * DarkFragment.
 */
package ru.fenledor.record.tracks;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.devbrackets.android.playlistcore.listener.PlaylistListener;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore;

import java.util.ArrayList;
import java.util.List;

import ru.fenledor.record.App;
import ru.fenledor.record.DarkFragment;
import ru.fenledor.record.R;
import ru.fenledor.record.data.RadioItem;
import ru.fenledor.record.manager.FileManager;
import ru.fenledor.record.manager.FilesCallback;
import ru.fenledor.record.settings.Settings;

public class TrackFragment extends DarkFragment implements PlaylistListener<RadioItem>, FilesCallback {

    private static final String ARG_TRACKS = "tracks";
    private static final String ARG_TITLE = "title";
    private boolean mShowCover = true;
    /**
     * Row layout handed to the adapter. It is read only when init builds the adapter, so setLayout
     * must be called before that to take effect.
     */
    private int mLayout;
    private FileManager mFileManager;
    RecyclerView mTracksRecyclerView;
    private TrackRecyclerViewAdapter mTrackRecyclerViewAdapter;
    /**
     * Null means the tracks are not yet known; onCreateView then shows the loader until init
     * supplies them.
     */
    private List<RadioItem> mRadioItems = null;

    private View mRootView;
    private View mLoaderView;
    private View mEmptyView;
    private String mTitle;

    /**
     * Copies the tracks into an ArrayList, because Bundle stores parcelable lists only as
     * ArrayList.
     */
    public static TrackFragment newInstance(List<RadioItem> tracks, String title) {
        TrackFragment fragment = new TrackFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_TRACKS, new ArrayList<>(tracks));
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without arguments, the fragment opens on the loader and waits for init.
     */
    public static TrackFragment newInstance() {
        return new TrackFragment();
    }

    public TrackFragment() {
        mLayout = R.layout.item_track;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPlaylistManager.registerPlaylistListener(this);
        mFileManager.registerFilesCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mPlaylistManager.unRegisterPlaylistListener(this);
        mFileManager.unregisterFilesCallback(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFileManager = App.getApplication().getFileManager();
        if (getArguments() != null) {
            mRadioItems = getArguments().getParcelableArrayList(ARG_TRACKS);
            mTitle = getArguments().getString(ARG_TITLE);
        }
        mShowCover = Settings.isShowCover();
        // The retained instance keeps mRadioItems, mTitle and mLayout across configuration
        // changes, and the next onCreateView calls init again with them.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up anew on each onCreateView, so init always works on the current
        // hierarchy.
        mRootView = inflater.inflate(R.layout.fragment_list, container, false);
        mEmptyView = mRootView.findViewById(R.id.empty);
        mLoaderView = mRootView.findViewById(R.id.loader);
        mTracksRecyclerView = mRootView.findViewById(R.id.list);
        if (mRadioItems == null) {
            showLoader();
        } else {
            init(mRadioItems, mTitle);
        }
        return mRootView;
    }

    public void setLayout(int layout) {
        mLayout = layout;
    }

    public void showLoader() {
        mEmptyView.setVisibility(View.GONE);
        mLoaderView.setVisibility(View.VISIBLE);
    }

    public void hideLoader() {
        mLoaderView.setVisibility(View.GONE);
    }

    /**
     * May be called before the view exists. The tracks and title are then only stored, and
     * onCreateView later calls init again to build the list.
     */
    public void init(final List<RadioItem> tracks, String title) {
        mRadioItems = tracks;
        mTitle = title;
        if (mRootView == null) {
            return;
        }
        hideLoader();
        setTitle(title);

        if (mRadioItems.size() > 0) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }

        if (mTracksRecyclerView != null) {
            Context context = mRootView.getContext();
            // Seeds mRadio with the manager's current state and item so the playing track is
            // marked when the list first appears. With no current item, mRadio's earlier ids
            // remain.
            mRadio.setPlaybackState(mPlaylistManager.getCurrentPlaybackState());
            if (mPlaylistManager.getCurrentItem() != null) {
                mRadio.setCurrentPlaylistId(mPlaylistManager.getCurrentItem().getPlaylistId());
                mRadio.setCurrentId(mPlaylistManager.getCurrentItem().getId());
            }
            List<RadioItem> tracksWithPlaybackStates = mRadio.getTracksWithPlaybackStates(tracks);
            mTrackRecyclerViewAdapter = new TrackRecyclerViewAdapter(tracksWithPlaybackStates, mPlaylistManager, mFileActionListener, mUiActionListener);
            mTrackRecyclerViewAdapter.setShowImage(mShowCover);
            mTrackRecyclerViewAdapter.setLayout(mLayout);
            // Turning off change animations lets the frequent notifyItemChanged calls from
            // playback and download updates redraw rows without a cross-fade.
            RecyclerView.ItemAnimator animator = mTracksRecyclerView.getItemAnimator();
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
            mTracksRecyclerView.setHasFixedSize(true);
            mTracksRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            mTracksRecyclerView.setAdapter(mTrackRecyclerViewAdapter);
        }
    }

    @Override
    public boolean onPlaylistItemChanged(@Nullable RadioItem item, boolean hasNext, boolean hasPrevious) {
        Log.d("REMOVED", "onPlaylistItemChanged");

        // A null item resets only the playlist id to INVALID_PLAYLIST_ID and leaves the current id
        // unchanged.
        if (item != null) {
            mRadio.setCurrentId(item.getId());
            mRadio.setCurrentPlaylistId(item.getPlaylistId());
        } else {
            mRadio.setCurrentPlaylistId(RadioItem.INVALID_PLAYLIST_ID);
        }
        return false;
    }

    @Override
    public boolean onPlaybackStateChanged(@NonNull PlaylistServiceCore.PlaybackState playbackState) {
        Log.d("REMOVED", "onPlaybackStateChanged");

        mRadio.setPlaybackState(playbackState);

        // The list is not refreshed while a track is PREPARING. The null check covers callbacks
        // that arrive before init has built the adapter.
        if (playbackState != PlaylistServiceCore.PlaybackState.PREPARING && mTrackRecyclerViewAdapter != null) {
            swapTracks(mRadioItems);
        }

        return false;
    }

    /**
     * Swaps in a new set of tracks to the {@link TrackRecyclerViewAdapter}.
     *
     * @param newTracks A list of the tracks to switch to
     */
    private void swapTracks(final List<RadioItem> newTracks) {
        // getTracksWithPlaybackStates marks the given items in place, so the adapter receives
        // them marked.
        mRadioItems = mRadio.getTracksWithPlaybackStates(newTracks);
        mTrackRecyclerViewAdapter.swap(newTracks);
        // Shows the empty view when the refreshed list has no tracks.
        if (newTracks.size() > 0) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFileProgress(String url, long progress, long total) {
    }

    @Override
    public void onFileDownloaded(String url, boolean success) {
        // Finds the row by media url and redraws only that row; items without a url cannot match
        // and are stepped over. Before init has built the adapter there are no rows.
        if (success && mTrackRecyclerViewAdapter != null) {
            // Counts every row, including those skipped for a missing url, so position always
            // equals the adapter position of radioItem.
            int position = 0;
            for (RadioItem radioItem : mTrackRecyclerViewAdapter.getItems()) {
                if (radioItem.getMediaUrl() == null) {
                    position++;
                    continue;
                }
                if (radioItem.getMediaUrl().equals(url)) {
                    mTrackRecyclerViewAdapter.notifyItemChanged(position);
                    // Only the first row with this url is redrawn.
                    break;
                }
                position++;
            }
        }
    }

    @Override
    public void onFileRemoved(RadioItem item) {
        // Before init builds the adapter there are no rows to update.
        if (mTrackRecyclerViewAdapter == null) {
            return;
        }
        int position = 0;
        for (RadioItem radioItem : mTrackRecyclerViewAdapter.getItems()) {
            if (radioItem.getId() == item.getId()) {
                // Items without a media url exist only as downloads and disappear from the list
                if (radioItem.getMediaUrl() == null) {
                    mTrackRecyclerViewAdapter.notifyItemRemoved(position);
                    // The loop breaks right after this removal, so the for-each never advances
                    // over the shortened list, which would throw ConcurrentModificationException.
                    mTrackRecyclerViewAdapter.getItems().remove(position);
                } else {
                    // Rows that have a url stay in the list and only lose their downloaded uri, so
                    // they show as not downloaded again.
                    radioItem.setDownloadedMediaUri(null);
                    mTrackRecyclerViewAdapter.notifyItemChanged(position);
                }
                break;
            }
            position++;
        }

        // Repeats the removal on mRadioItems so that a later swapTracks does not bring the item
        // back. mRadioItems is non-null here because the adapter exists only after init has stored
        // the tracks.
        position = 0;
        for (RadioItem radioItem : mRadioItems) {
            if (radioItem.getId() == item.getId()) {
                if (radioItem.getMediaUrl() == null) {
                    // The following break likewise stops iteration right after this removal.
                    mRadioItems.remove(position);
                }
                break;
            }
            position++;
        }
    }
}
