/*
 * Shows a compact player bar for the current RadioItem and keeps it in step with the playlist
 * manager inherited from DarkFragment. onResume reads the current item and redraws every control
 * through init, then registers the fragment for playlist, record-state, bitrate, progress and
 * metadata events, and onPause unregisters the same five. Each callback then redraws only its own
 * part: playback state sets the play/pause icon and loader, record state swaps the record and
 * bitrate buttons, bitrate picks the quality icon, and metadata rewrites the two texts. mRadioItem
 * holds the item last given to init and decides which buttons a stream shows.
 */
package ru.fenledor.record.player;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.devbrackets.android.playlistcore.event.MediaProgress;
import com.devbrackets.android.playlistcore.listener.PlaylistListener;
import com.devbrackets.android.playlistcore.listener.ProgressListener;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore;

import ru.fenledor.record.DarkFragment;
import ru.fenledor.record.NavActivity;
import ru.fenledor.record.R;
import ru.fenledor.record.data.RadioItem;
import ru.fenledor.record.manager.PlaylistManager;
import ru.fenledor.record.view.CircleProgressBar;

public class PlayerFragment extends DarkFragment
        implements PlaylistListener<RadioItem>,
        PlaylistManager.OnRecordStateListener,
        PlaylistManager.OnBitrateChangedListener,
        ProgressListener,
        PlaylistManager.RadioMetaUpdateListener
{
    private ImageButton mPlayPauseButton;
    private ProgressBar mLoader;
    private ImageButton mRecordButton;
    private ImageButton mBitrateButton;
    private ImageButton mTracklistButton;
    private CircleProgressBar mProgressBar;

    private TextView mTitleTextView;
    private TextView mSongTextView;

    /**
     * Last item passed to init, possibly null; initBitrate and the record runnable read it without
     * a null check.
     */
    private RadioItem mRadioItem;


    public static PlayerFragment newInstance() {
        return new PlayerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Drawing before registering means the bar shows the current state at once, without
        // waiting for an event; this relies on onCreateView having already bound the views.
        mRadioItem = mPlaylistManager.getCurrentItem();
        init(mRadioItem, mPlaylistManager.isNextAvailable(), mPlaylistManager.isPreviousAvailable());
        // These registrations pair with the removals in onPause, so the manager holds this
        // fragment as a listener only between resume and pause.
        mPlaylistManager.registerPlaylistListener(this);
        mPlaylistManager.registerRecordStateListener(this);
        mPlaylistManager.registerBitrateListener(this);
        mPlaylistManager.registerProgressListener(this);
        mPlaylistManager.registerMetaUpdateListener(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        mPlaylistManager.unRegisterPlaylistListener(this);
        mPlaylistManager.unregisterRecordStateListener(this);
        mPlaylistManager.unregisterBitrateListener(this);
        mPlaylistManager.unRegisterProgressListener(this);
        mPlaylistManager.unRegisterMetaUpdateListener(this);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player_mini, container, false);

        mPlayPauseButton = view.findViewById(R.id.play_pause);
        mRecordButton = view.findViewById(R.id.record);
        mBitrateButton = view.findViewById(R.id.bitrate);
        mTracklistButton = view.findViewById(R.id.tracklist);
        mTitleTextView = view.findViewById(R.id.title);
        mSongTextView = view.findViewById(R.id.song);

        mLoader = view.findViewById(R.id.loader);
        // The loader covers the play button while a track prepares, so tapping it calls
        // invokePause instead of the button's own listener.
        mLoader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlaylistManager.invokePause();
            }
        });

        mProgressBar = view.findViewById(R.id.progressBar);

        View openPlayer = view.findViewById(R.id.aboutTrack);
        openPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUiActionListener.onUIAction(NavActivity.UI_COMMANDS.OPEN_PLAYER);
            }
        });

        // Retaining keeps this fragment object across configuration changes, while onCreateView
        // still inflates and binds fresh views each time.
        setRetainInstance(true);
        return view;
    }

    /**
     * Both branches hide the loader and replace the click listener, so only the latest state's
     * action applies. PREPARING takes the else branch, giving a play icon, and the block below
     * then shows the loader again and resets the circle to max 1, progress 0.
     */
    private void initPlayPauseButton(PlaylistServiceCore.PlaybackState playbackState) {
        if (playbackState == PlaylistServiceCore.PlaybackState.PLAYING) {
            mLoader.setVisibility(View.GONE);
            mPlayPauseButton.setImageResource(R.drawable.ic_pause);
            mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPlaylistManager.invokePause();
                }
            });
        } else {
            mLoader.setVisibility(View.GONE);
            mPlayPauseButton.setImageResource(R.drawable.ic_play_arrow);
            mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPlaylistManager.invokePlay();
                }
            });
        }

        if (playbackState == PlaylistServiceCore.PlaybackState.PREPARING) {
            mProgressBar.setMax(1L);
            mProgressBar.setProgress(0.0f);
            mLoader.setVisibility(View.VISIBLE);
        }
    }

    public void initBitrate(final int bitrate) {
        // Only a stream item that is not being recorded shows the bitrate button, so starting a
        // recording hides it here too.
        if (mRadioItem.getAudioType() == PlaylistManager.TYPE_STREAM
                && !mPlaylistManager.isRecording())
            mBitrateButton.setVisibility(View.VISIBLE);
        else
            mBitrateButton.setVisibility(View.GONE);
        // A value matching none of the four constants leaves the previous icon in place.
        switch (bitrate) {
            case PlaylistManager.BITRATE_XAAC:
                mBitrateButton.setImageResource(R.drawable.ic_quality_xlow);
                break;
            case PlaylistManager.BITRATE_AAC:
                mBitrateButton.setImageResource(R.drawable.ic_quality_low);
                break;
            case PlaylistManager.BITRATE_128:
                mBitrateButton.setImageResource(R.drawable.ic_quality_med);
                break;
            case PlaylistManager.BITRATE_320:
                mBitrateButton.setImageResource(R.drawable.ic_quality_high);
                break;
        }
        // The listener captures the bitrate passed to this call, so a tap at 3 sets (3 + 1) % 4 =
        // 0, and the next redraw installs a listener for the new value.
        mBitrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cycle through the four quality levels and restart the stream
                mPlaylistManager.setBitrate((bitrate + 1) % 4);
                mPlaylistManager.restartTrack();
            }
        });
    }

    private void initRecordButton() {
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPlaylistManager.invokeStartStopRecord();
            }
        });

        // Without an attached activity there is no runOnUiThread, so only the click listener above
        // is set and visibility stays as it was.
        if (getActivity() == null)
            return;

        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise, so this helper works from any calling thread.
        if (mPlaylistManager.isRecording())
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mBitrateButton.setVisibility(View.GONE);
                    mRecordButton.setVisibility(View.VISIBLE);
                    // The icon fades in over 500 ms after a 500 ms offset, then reverses and
                    // repeats without end until clearAnimation in the other branch stops it.
                    AlphaAnimation recordAnimation = new AlphaAnimation(0.0f, 1.0f);
                    recordAnimation.setDuration(500);
                    recordAnimation.setStartOffset(500);
                    recordAnimation.setRepeatCount(Animation.INFINITE);
                    recordAnimation.setRepeatMode(Animation.REVERSE);
                    mRecordButton.startAnimation(recordAnimation);
                    mRecordButton.setImageResource(R.drawable.ic_record_fill);

                }
            });
        else
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // mRadioItem is read when the block runs, not when it was posted; for
                    // non-stream items the bitrate button keeps whatever visibility it had.
                    if (mRadioItem.getAudioType() == PlaylistManager.TYPE_STREAM)
                        mBitrateButton.setVisibility(View.VISIBLE);
                    mRecordButton.setVisibility(View.GONE);
                    mRecordButton.clearAnimation();
                    mRecordButton.setImageResource(R.drawable.ic_record_stat);
                }
            });
    }

    private void initTracklistButton(final RadioItem radioItem) {
        // The tracklist button appears only for non-stream items that carry a tracklist; otherwise
        // it is hidden and gets no listener.
        if (radioItem.getAudioType() == PlaylistManager.TYPE_STREAM || radioItem.getTracklist() == null) {
            mTracklistButton.setVisibility(View.GONE);
            return;
        }
        mTracklistButton.setVisibility(View.VISIBLE);
        mTracklistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the item captured at setup, with its toString as the list title.
                mUiActionListener.showPlaylist(radioItem.toString(), radioItem.getTracklist());
            }
        });

    }

    /**
     * Texts are set first, then play/pause, record and bitrate. initBitrate re-decides bitrate
     * visibility from isRecording after initRecordButton has adjusted it.
     */
    private void init(RadioItem radioItem, boolean nextAvailable, boolean previousAvailable) {
        mRadioItem = radioItem;
        if (radioItem != null) {
            setTrack(radioItem);
            initPlayPauseButton(mPlaylistManager.getCurrentPlaybackState());
            initRecordButton();
            // The bitrate is read through a static call on PlaylistManager rather than from the
            // instance.
            initBitrate(PlaylistManager.getBitrate());
            initTracklistButton(radioItem);
        }

    }

    private void setTrack(RadioItem radioItem) {
        // Null fields become empty strings so text from the previous track does not linger.
        if (radioItem.getSong() != null)
            mSongTextView.setText(radioItem.getSong());
        else
            mSongTextView.setText("");
        if (radioItem.getArtist() != null)
            mTitleTextView.setText(radioItem.getArtist());
        else
            mTitleTextView.setText("");
    }

    @Override
    public boolean onPlaylistItemChanged(@Nullable RadioItem currentItem, boolean hasNext, boolean hasPrevious) {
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
        // The isRecord argument is ignored; initRecordButton reads isRecording from the manager
        // instead.
        initRecordButton();
    }

    @Override
    public void OnBitrateChanged(int bitrate) {
        // Like init, a null item leaves the views as they were.
        if (mRadioItem != null) {
            initBitrate(bitrate);
        }
    }

    @Override
    public boolean onProgressUpdated(@NonNull MediaProgress mediaProgress) {
        // Progress is drawn only while the loader is hidden, which rules out the PREPARING state.
        // A duration of 0 skips the update, yet the bar is still made visible.
        if (mLoader.getVisibility() == View.GONE) {
            if (mProgressBar.getVisibility() != View.VISIBLE)
                mProgressBar.setVisibility(View.VISIBLE);
            if (mediaProgress.getDuration() != 0) {
                mProgressBar.setMax(mediaProgress.getDuration());
                mProgressBar.setProgress(mediaProgress.getPosition());
            }
        }
        return false;
    }

    @Override
    public void OnMetaUpdated(RadioItem item) {
        // Only the texts change; the item is not stored in mRadioItem, so button visibility keeps
        // following the item from the last init, and a null item would fail inside setTrack.
        setTrack(item);
    }
}
