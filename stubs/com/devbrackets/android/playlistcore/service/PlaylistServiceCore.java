/*
 * Stand-in for PlaylistCore 1.x (com.devbrackets.android.playlistcore), which no registry serves:
 * own code written from this app's callers. Plays the manager's current item through the player
 * that getNewAudioPlayer gives, holds audio focus and a Wi-Fi lock while it streams, polls the
 * progress and reports every change to the manager.
 */
package com.devbrackets.android.playlistcore.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.devbrackets.android.playlistcore.api.AudioPlayerApi;
import com.devbrackets.android.playlistcore.event.MediaProgress;
import com.devbrackets.android.playlistcore.helper.AudioFocusHelper;
import com.devbrackets.android.playlistcore.listener.ProgressListener;
import com.devbrackets.android.playlistcore.manager.IPlaylistItem;
import com.devbrackets.android.playlistcore.manager.ListPlaylistManager;
import com.devbrackets.android.playlistcore.util.MediaProgressPoll;

public abstract class PlaylistServiceCore<I extends IPlaylistItem, M extends ListPlaylistManager<I>> extends Service
        implements AudioFocusHelper.AudioFocusCallback, ProgressListener, AudioPlayerApi.Listener {

    public static final String ACTION_START = "com.devbrackets.android.playlistcore.start";
    public static final String ACTION_STOP = "com.devbrackets.android.playlistcore.stop";

    public enum PlaybackState {
        RETRIEVING, PREPARING, SEEKING, PLAYING, PAUSED, STOPPED, ERROR
    }

    public class LocalBinder extends Binder {
        public PlaylistServiceCore<I, M> getService() {
            return PlaylistServiceCore.this;
        }
    }

    protected I currentPlaylistItem;
    protected AudioPlayerApi audioPlayer;
    protected MediaProgressPoll mediaProgressPoll;
    protected MediaProgress currentMediaProgress;
    protected AudioFocusHelper audioFocusHelper;
    /**
     * Where the next prepared item starts, and whether it stays paused there.
     */
    protected long seekToPosition = 0;
    protected boolean immediatelyPause = false;

    private PlaybackState currentState = PlaybackState.STOPPED;
    private boolean pausedForFocusLoss = false;
    private boolean playAfterSeek = false;
    private WifiManager.WifiLock wifiLock;
    private final IBinder binder = new LocalBinder();

    @NonNull
    protected abstract M getPlaylistManager();

    @NonNull
    protected abstract AudioPlayerApi getNewAudioPlayer();

    protected abstract float getAudioDuckVolume();

    protected abstract boolean isDownloaded(I playlistItem);

    protected abstract void performStop();

    protected abstract void performPrevious();

    protected abstract void performOnMediaCompletion();

    protected abstract void relaxResources(boolean releaseAudioPlayer);

    @Override
    public void onCreate() {
        super.onCreate();
        mediaProgressPoll = new MediaProgressPoll(() -> {
            if (audioPlayer != null) {
                onProgressUpdated(new MediaProgress(audioPlayer.getCurrentPosition(), audioPlayer.getBufferedPercent(), audioPlayer.getDuration()));
            }
        });
        audioFocusHelper = new AudioFocusHelper(getApplicationContext());
        audioFocusHelper.setAudioFocusCallback(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_STOP.equals(intent.getAction())) {
            performStop();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        relaxResources(true);
        super.onDestroy();
    }

    public PlaybackState getCurrentPlaybackState() {
        return currentState;
    }

    protected boolean isPlaying() {
        return currentState == PlaybackState.PLAYING;
    }

    protected void setPlaybackState(PlaybackState state) {
        currentState = state;
        postPlaybackStateChanged();
    }

    protected void postPlaybackStateChanged() {
        getPlaylistManager().onPlaybackStateChanged(currentState);
    }

    protected void mediaItemChanged() {
        M manager = getPlaylistManager();
        manager.onPlaylistItemChanged(currentPlaylistItem, manager.isNextAvailable(), manager.isPreviousAvailable());
    }

    public void startPlayback(long seekPosition, boolean startPaused) {
        seekToPosition = seekPosition;
        immediatelyPause = startPaused;
        startItemPlayback();
    }

    /**
     * Prepares the manager's current item, from its local copy when it has one; an item with
     * nothing to play stops playback.
     */
    protected void startItemPlayback() {
        I item = getPlaylistManager().getCurrentItem();
        if (item != currentPlaylistItem) {
            currentPlaylistItem = item;
            mediaItemChanged();
        }
        String uri = item == null ? null : isDownloaded(item) ? item.getDownloadedMediaUri() : item.getMediaUrl();
        if (uri == null) {
            performStop();
            return;
        }
        mediaProgressPoll.release();
        if (audioPlayer == null) {
            audioPlayer = getNewAudioPlayer();
            audioPlayer.setListener(this);
        } else {
            audioPlayer.reset();
        }
        audioFocusHelper.requestFocus();
        updateWiFiLock(!isDownloaded(item));
        setPlaybackState(PlaybackState.PREPARING);
        audioPlayer.setDataSource(getApplicationContext(), Uri.parse(uri));
        audioPlayer.prepareAsync();
    }

    public void stopPlayback() {
        performStop();
    }

    public void performPlayPause() {
        if (isPlaying()) {
            pause();
        } else if (currentState == PlaybackState.PAUSED && audioPlayer != null) {
            resume();
        } else {
            startPlayback(0, false);
        }
    }

    protected void performNext() {
        seekToPosition = 0;
        immediatelyPause = !isPlaying();
        getPlaylistManager().next();
        startItemPlayback();
    }

    public void performSeekStarted() {
        if (audioPlayer != null) {
            playAfterSeek = isPlaying();
            audioPlayer.pause();
            setPlaybackState(PlaybackState.SEEKING);
        }
    }

    public void performSeekEnded(long position) {
        if (audioPlayer != null) {
            audioPlayer.seekTo(position);
            if (playAfterSeek) {
                resume();
            } else {
                setPlaybackState(PlaybackState.PAUSED);
            }
        }
    }

    private void pause() {
        audioPlayer.pause();
        mediaProgressPoll.release();
        setPlaybackState(PlaybackState.PAUSED);
    }

    private void resume() {
        audioPlayer.play();
        mediaProgressPoll.start();
        setPlaybackState(PlaybackState.PLAYING);
    }

    protected void abandonAudioFocus() {
        audioFocusHelper.abandonFocus();
    }

    protected void updateWiFiLock(boolean acquire) {
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "playlistcore");
            wifiLock.setReferenceCounted(false);
        }
        if (acquire) {
            wifiLock.acquire();
        } else if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    @Override
    public void onPrepared() {
        if (seekToPosition > 0) {
            audioPlayer.seekTo(seekToPosition);
            seekToPosition = 0;
        }
        if (immediatelyPause) {
            setPlaybackState(PlaybackState.PAUSED);
        } else {
            resume();
        }
    }

    @Override
    public void onCompletion() {
        performOnMediaCompletion();
    }

    @Override
    public void onError() {
        mediaProgressPoll.release();
        setPlaybackState(PlaybackState.ERROR);
    }

    @Override
    public boolean onProgressUpdated(@NonNull MediaProgress mediaProgress) {
        currentMediaProgress = mediaProgress;
        getPlaylistManager().onProgressUpdated(mediaProgress);
        return false;
    }

    @Override
    public boolean onAudioFocusGained() {
        if (audioPlayer == null) {
            return false;
        }
        audioPlayer.setVolume(1.0f, 1.0f);
        if (pausedForFocusLoss) {
            pausedForFocusLoss = false;
            resume();
        }
        return true;
    }

    @Override
    public boolean onAudioFocusLost(boolean canDuck) {
        if (audioPlayer == null || !isPlaying()) {
            return false;
        }
        if (canDuck) {
            audioPlayer.setVolume(getAudioDuckVolume(), getAudioDuckVolume());
        } else {
            pausedForFocusLoss = true;
            pause();
        }
        return true;
    }
}
