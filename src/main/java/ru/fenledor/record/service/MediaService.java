/*
 * Plays live radio streams and recorded tracks as a playlist service, adding stream recording,
 * notification artwork, widget refreshes and reactions to headphone and network changes. Track
 * metadata from MetaManager arrives through onTracksUpdated, which stores the current on-air
 * track's start and end times that onProgressUpdated turns into a position for live streams. An
 * ACTION_START_RECORD intent starts a thread that copies the stream URL into a file until the
 * volatile mIsRecording flag is cleared by stopRecord, which state changes, item changes and
 * destroy all call. onCreate fills mApp, mMetaManager and mNetworkStatus and registers the
 * receiver and listeners that later read them; onDestroy undoes those registrations.
 */
package ru.fenledor.record.service;

import android.app.PendingIntent;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.devbrackets.android.exomedia.EMAudioPlayer;
import com.devbrackets.android.playlistcore.api.AudioPlayerApi;
import com.devbrackets.android.playlistcore.event.MediaProgress;
import com.devbrackets.android.playlistcore.helper.AudioFocusHelper;
import com.devbrackets.android.playlistcore.service.BasePlaylistService;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import ru.fenledor.record.App;
import ru.fenledor.record.NavActivity;
import ru.fenledor.record.R;
import ru.fenledor.record.data.RadioItem;
import ru.fenledor.record.helper.AudioApi;
import ru.fenledor.record.helper.MediaPlayerApi;
import ru.fenledor.record.helper.NetworkUtil;
import ru.fenledor.record.manager.FileManager;
import ru.fenledor.record.manager.MetaManager;
import ru.fenledor.record.manager.PlaylistManager;
import ru.fenledor.record.models.Audio;
import ru.fenledor.record.settings.Settings;
import ru.fenledor.record.widget.RadioWidget;

public class MediaService extends BasePlaylistService<RadioItem, PlaylistManager> implements AudioFocusHelper.AudioFocusCallback,
        MetaManager.TracksUpdatedListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Start and end of the current on-air track, taken from metadata and compared with
     * System.currentTimeMillis; both are 0 when no metadata matches the current item.
     */
    public long mDateStart = 0;
    public long mDateEnd = 0;

    private static final int NOTIFICATION_ID = 468;
    private static final int FOREGROUND_REQUEST_CODE = 246;
    /**
     * Volume used while another app holds transient audio focus, handed to the base class through
     * getAudioDuckVolume.
     */
    private static final float AUDIO_DUCK_VOLUME = 0.1f;

    private HeadsetStateReceiver mReceiver;
    /**
     * Last connectivity status seen, seeded in onCreate, so the receiver can tell a reconnect from
     * a disconnect.
     */
    private int mNetworkStatus;
    private MetaManager mMetaManager;
    private App mApp;

    /**
     * Volatile because the recording thread reads it on every chunk while the service thread sets
     * and clears it.
     */
    private volatile boolean mIsRecording = false;

    private Bitmap defaultLargeNotificationImage;
    private RequestManager mGlide;
    private Bitmap largeNotificationImage;
    private Bitmap remoteViewArtwork;

    @Override
    public void onCreate() {
        mGlide = getApp().getGlide();
        // Applies to the thread running onCreate, the service's main thread, before the base class
        // sets itself up.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        super.onCreate();

        // Taken once at start so the first CONNECTIVITY_ACTION broadcast has a previous state to
        // compare against.
        mNetworkStatus = NetworkUtil.getConnectivityStatus(this);

        IntentFilter receiverFilterHead = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        IntentFilter receiverFilterConnect = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mReceiver = new HeadsetStateReceiver();
        registerReceiver(mReceiver, receiverFilterHead);
        registerReceiver(mReceiver, receiverFilterConnect);

        mMetaManager = mApp.getMetaManager();
        mMetaManager.registerCallback(this);

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording commands are handled here, then the intent still goes on to the base class for
        // its own actions; an IOException from startRecord is only logged.
        if (intent.getAction().equals(PlaylistManager.ACTION_START_RECORD)) {
            try {
                startRecord();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (intent.getAction().equals(PlaylistManager.ACTION_STOP_RECORD)) {
            stopRecord();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void performStop() {
        // The state is published first, then the item's stop callback runs, and only then is the
        // player released and the service stopped.
        setPlaybackState(PlaylistServiceCore.PlaybackState.STOPPED);

        if (currentPlaylistItem != null) {
            onMediaStopped(currentPlaylistItem);
        }

        relaxResources(true);
        stopSelf();
    }

    @Override
    protected void relaxResources(boolean releaseAudioPlayer) {
        // Progress polling is released before the player so no poll reads a player that is being
        // torn down.
        mediaProgressPoll.release();

        // Makes sure the media player is stopped
        if (releaseAudioPlayer && audioPlayer != null) {
            // The player is reset and released, then nulled so the released instance is not used
            // again.
            audioPlayer.reset();
            audioPlayer.release();
            audioPlayer = null;
        }

        abandonAudioFocus();
        updateWiFiLock(false);
    }

    @Override
    protected void performPrevious() {
        seekToPosition = 0;
        // A player that was paused stays paused after moving to the previous item; seekToPosition
        // 0 starts that item from its beginning.
        immediatelyPause = !isPlaying();

        getPlaylistManager().previous();
        startItemPlayback();
    }

    @Override
    protected void performOnMediaCompletion() {
        final PlaylistManager manager = getPlaylistManager();
        // Audio type 1: recording, 0: live radio
        if(manager.isNextAvailable() && currentPlaylistItem != null && currentPlaylistItem.getAudioType() == PlaylistManager.TYPE_TRACK) {
            Log.d("NEXT", "NEXT");
            performNext();
            // Cleared after moving on, so the next track is not held paused.
            immediatelyPause = false;
        } else if(currentPlaylistItem != null && currentPlaylistItem.getAudioType() == PlaylistManager.TYPE_STREAM) {
            getPlaylistManager().restartTrack();
            Log.d("NEXT", "NEXT");
        } else {
            getPlaylistManager().invokeStop();
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    private void startRecord() throws IOException {
        if (currentPlaylistItem != null) {
            // Set before the thread starts, so a stop that comes while the stream opens is kept.
            mIsRecording = true;
            new Thread(new RecordingProcessor()).start();
        }
    }

    /**
     * Also called when nothing is recording, from state changes, item changes and destroy. The
     * recording thread converts its file itself once it has closed it.
     */
    private void stopRecord() {
        // The manager is told before the flag clears; the recording thread only notices the
        // cleared flag after its current read returns.
        getPlaylistManager().onRecordStateChanged(false);
        mIsRecording = false;
    }

    @Override
    protected boolean isDownloaded(RadioItem playlistItem) {
        // An item counts as downloaded whenever it carries a local media URI.
        return playlistItem.getDownloadedMediaUri() != null;
    }

    @Override
    protected void postPlaybackStateChanged() {
        super.postPlaybackStateChanged();
        updateWidget();
        // Any state other than PLAYING or PREPARING, such as paused or stopped, ends recording and
        // reports the timer state again.
        if(getCurrentPlaybackState() != PlaylistServiceCore.PlaybackState.PLAYING && getCurrentPlaybackState() != PlaylistServiceCore.PlaybackState.PREPARING) {
            stopRecord();
            getPlaylistManager().onTimerStateChanged(getPlaylistManager().getTimer());
        }
    }

    public void updateWidget() {
        // The widget refreshes itself on receiving its actionUp broadcast; called on state
        // changes, metadata updates and destroy.
        Intent intent = new Intent(this, RadioWidget.class);
        intent.setAction(RadioWidget.actionUp);
        sendBroadcast(intent);
    }

    @Override
    protected int getNotificationId() {
        return NOTIFICATION_ID;
    }

    @Override
    @NonNull
    protected PendingIntent getNotificationClickPendingIntent() {
        Intent intent = new Intent(getApplicationContext(), NavActivity.class);
        return PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    @Nullable
    protected Bitmap getDefaultLargeNotificationImage() {
        // Decoded lazily on first request and cached for later notifications.
        if (defaultLargeNotificationImage == null) {
            defaultLargeNotificationImage = BitmapFactory.decodeResource(getResources(), R.drawable.nocover);
        }
        return defaultLargeNotificationImage;
    }

    @Override
    protected int getNotificationIconRes() {
        // Before Lollipop a fixed radio icon is used; later versions use the current item's logo.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_radio;
        } else {
            return currentPlaylistItem.getLogo();
        }
    }

    @Override
    protected int getRemoteViewIconRes() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_radio;
        } else {
            return currentPlaylistItem.getLogo();
        }
    }

    @NonNull
    @Override
    protected AudioPlayerApi getNewAudioPlayer() {
        final AudioPlayerApi audioPlayer;
        // Settings chooses the player library; any value other than NATIVE, including unknown
        // ones, gets the ExoMedia-based player.
        switch (Settings.getPlayerLibrary()) {
            case Settings.EXOPLAYER: {
                audioPlayer = new AudioApi(new EMAudioPlayer(getApplicationContext()));
                break;
            }
            case Settings.NATIVE: {
                audioPlayer = new MediaPlayerApi(new MediaPlayer());
                break;
            }
            default: {
                audioPlayer = new AudioApi(new EMAudioPlayer(getApplicationContext()));
                break;
            }
        }
        return audioPlayer;
    }

    @Override
    protected float getAudioDuckVolume() {
        return AUDIO_DUCK_VOLUME;
    }

    @NonNull
    @Override
    protected PlaylistManager getPlaylistManager() {
        // Read from the application each time rather than cached in a field.
        return App.getApplication().getPlaylistManager();
    }

    public App getApp() {
        if(mApp == null) {
            mApp = App.getApplication();
        }
        return mApp;
    }

    @Nullable
    @Override
    protected Bitmap getLargeNotificationImage() {
        return largeNotificationImage;
    }

    @Nullable
    @Override
    protected Bitmap getRemoteViewArtwork() {
        return remoteViewArtwork;
    }

    @Override
    protected void updateLargeNotificationImage(int size, final RadioItem playlistItem) {
        // Both branches load asynchronously; the bitmap is stored and the notification told only
        // when Glide delivers it, so the old image stays until then.
        if (Settings.isShowCover()) {
            mGlide.load(playlistItem.getThumbnailUrl()).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    largeNotificationImage = resource;
                    onLargeNotificationImageUpdated();
                }
            });
        } else {
            // With covers off, a bundled asset image is loaded instead of the item's thumbnail.
            mGlide.load("file:///android_asset/rr_600.jpg").asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    largeNotificationImage = resource;
                    onLargeNotificationImageUpdated();
                }
            });
        }
    }

    @Override
    protected void updateRemoteViewArtwork(RadioItem playlistItem) {
        if (Settings.isShowCover()) {
            mGlide.load(playlistItem.getArtworkUrl()).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    remoteViewArtwork = resource;
                    onRemoteViewArtworkUpdated();
                }
            });
        } else {
            // With covers off, remote-view artwork is cleared and the change reported at once,
            // with no load.
            remoteViewArtwork = null;
            onRemoteViewArtworkUpdated();
        }
    }

    @Override
    protected void mediaItemChanged() {
        // Recording stops before the switch, then current metadata is reapplied so a stream item
        // has its data and times before the base class reports the change.
        stopRecord();
        onTracksUpdated(mMetaManager.getCurrentTracks());
        super.mediaItemChanged();
    }

    @Override
    public boolean onProgressUpdated(@NonNull MediaProgress mediaProgress) {
        if (currentPlaylistItem == null) {
            return super.onProgressUpdated(mediaProgress);
        }

        // Tracks keep the player's real progress; live streams get a position derived from the
        // on-air track's times.
        if (currentPlaylistItem.getAudioType() == PlaylistManager.TYPE_TRACK) {
            currentMediaProgress = mediaProgress;
        } else if (currentPlaylistItem.getAudioType() == PlaylistManager.TYPE_STREAM) {

            // Example: start 1000, end 181000 gives duration 180000; at clock 61000 the position
            // is 60000, and after 181000 it stays clamped at 180000. With no metadata both are 0,
            // so duration and position are 0.
            long duration = mDateEnd - mDateStart;
            long currentPosition = Math.min(duration, System.currentTimeMillis() - mDateStart);

            currentMediaProgress = new MediaProgress(currentPosition, mediaProgress.getBufferPercent(), duration);
        }
        return super.onProgressUpdated(currentMediaProgress);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // On Lollipop and later this override does nothing, so the base handling is skipped and
        // recording continues.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            stopRecord();
            super.onTaskRemoved(rootIntent);
        }
    }

    @Override
    public void onDestroy() {
        // Recording is stopped first; unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered, which is only logged here.
        stopRecord();
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        mMetaManager.unregisterCallback(this);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        stopForeground(true);
        updateWidget();
        if (mediaControlsHelper != null) {
            mediaControlsHelper.release();
        }
        // The base class is torn down last, after all of this service's own registrations are
        // undone.
        super.onDestroy();
    }

    @Override
    public void onTracksUpdated(Map<String, Audio> tracks) {
        // Times are reset first so a non-stream item, or a stream with no matching entry, ends
        // with zero duration.
        mDateStart = 0;
        mDateEnd = 0;
        if(currentPlaylistItem != null && currentPlaylistItem.getAudioType() == PlaylistManager.TYPE_STREAM) {
            // Metadata is keyed by the station's radio prefix; only stream items refresh artwork,
            // notification, widget and the manager.
            Audio audio = tracks.get(currentPlaylistItem.getRadioPrefix());
            if(audio != null) {
                currentPlaylistItem.setData(audio);
                mDateStart = audio.getStartTime();
                mDateEnd = audio.getEndTime();
            }
            updateRemoteViewArtwork(currentPlaylistItem);
            updateLargeNotificationImage(100, currentPlaylistItem);
            updateNotification();
            updateWidget();
            getPlaylistManager().onRadioMetaUpdated(currentPlaylistItem);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change to this key reloads both artwork images for the current item; other keys are
        // ignored.
        if(key.equals("loading_covers") && currentPlaylistItem != null) {
            updateRemoteViewArtwork(currentPlaylistItem);
            updateLargeNotificationImage(100, currentPlaylistItem);
        }
    }

    private class RecordingProcessor implements Runnable {
        /**
         * Starts executing the active part of the class' code. This method is
         * called when a thread is started that has been created with a class which
         * implements {@code Runnable}.
         */
        @Override
        public void run() {
            File recordingFile = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                // The item is read when the thread starts; the copy records its media URL into a
                // file named from its title.
                URL source = new URL(currentPlaylistItem.getMediaUrl());	//creating a URL object
                in = source.openStream();						//opening an InputStream to the URL
                recordingFile = PlaylistManager.getPathForRecordings(currentPlaylistItem.getTitle());

                out = new FileOutputStream(recordingFile);	//creating an OutputStream to write the stream
                // Chunks of 50 KiB are copied as they arrive from the stream.
                byte[] buf = new byte[50 * 1024];								//creating a byte array to store data temporarily
                int c;														//declaring an integer variable to check the end of the file
                // Recording is reported as active only after both the stream and the file are
                // open; an earlier failure skips straight to the finally block.
                getPlaylistManager().onRecordStateChanged(true);

                while ((c = in.read(buf, 0, buf.length)) != -1 ) {				//reading from the input stream to the byte array
                    // The flag is checked after each read, so a stop drops the chunk just read and
                    // ends the copy.
                    if(!mIsRecording) {
                        break;
                    }
                    out.write(buf, 0, c);											//writing from the byte array to the output stream
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed on every path, and the file is converted only once this
                // thread has stopped writing it.
                try {
                    if (out != null) out.close();
                    if (in != null) in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Conversion and stopRecord also run after a failure, so the manager always hears
                // that recording ended.
                FileManager.convertFile(recordingFile);
                stopRecord();
            }
        }
    }

    private class HeadsetStateReceiver extends BroadcastReceiver {
        private static final String TAG = "HeadsetStateReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Audio becoming noisy, such as wired headphones unplugging, pauses playback only if
            // it is playing, since invokePausePlay toggles the state.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Log.d(TAG, "Headphones disconnected.");
                // pause the audio
                if(getPlaylistManager().getCurrentPlaybackState() == PlaylistServiceCore.PlaybackState.PLAYING) {
                    getPlaylistManager().invokePausePlay();
                }
            }
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // Only the disconnected state acts, pausing playback that is playing; other
                // Bluetooth states are ignored.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothHeadset.STATE_DISCONNECTED: {
                        Log.d(TAG, "Bluetooth Headphones disconnected.");
                        if(getPlaylistManager().getCurrentPlaybackState() == PlaylistServiceCore.PlaybackState.PLAYING) {
                            getPlaylistManager().invokePausePlay();
                        }
                        break;
                    }
                }
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // Example: status was not connected and Wi-Fi returns, so a live stream restarts;
                // losing connection instead puts a live stream into PREPARING. Tracks are left
                // alone either way.
                if(mNetworkStatus == NetworkUtil.TYPE_NOT_CONNECTED && NetworkUtil.getConnectivityStatus(mApp.getApplicationContext()) > NetworkUtil.TYPE_NOT_CONNECTED) {
                    if(currentPlaylistItem != null && currentPlaylistItem.getAudioType() == PlaylistManager.TYPE_STREAM) {
                        getPlaylistManager().restartTrack();
                    }
                } else if (NetworkUtil.getConnectivityStatus(mApp.getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED) {
                    if(currentPlaylistItem != null && currentPlaylistItem.getAudioType() == PlaylistManager.TYPE_STREAM) {
                        setPlaybackState(PlaylistServiceCore.PlaybackState.PREPARING);
                    }
                }
                // The new status is stored after comparing, ready for the next broadcast.
                mNetworkStatus = NetworkUtil.getConnectivityStatus(mApp.getApplicationContext());
            }
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // State 0 means unplugged and pauses playback that is playing; state 1, plugged
                // in, does nothing.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        if(getPlaylistManager().getCurrentPlaybackState() == PlaylistServiceCore.PlaybackState.PLAYING) {
                            getPlaylistManager().invokePausePlay();
                        }
                        break;
                    case 1:

                        break;
                }
            }
        }
    }
}
