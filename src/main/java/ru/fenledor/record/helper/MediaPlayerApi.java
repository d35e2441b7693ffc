package ru.fenledor.record.helper;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.devbrackets.android.playlistcore.api.AudioPlayerApi;

import java.io.IOException;

/**
 * Plays the playlist through a MediaPlayer; position and duration read 0 until it is prepared.
 */
public class MediaPlayerApi implements AudioPlayerApi, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    private final MediaPlayer mMediaPlayer;
    private Listener mListener;
    private boolean mPrepared = false;
    private int mBufferPercent = 0;

    public MediaPlayerApi(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        try {
            mMediaPlayer.setDataSource(context, uri);
        } catch (IOException e) {
            mListener.onError();
        }
    }

    @Override
    public void prepareAsync() {
        mMediaPlayer.prepareAsync();
    }

    @Override
    public void play() {
        mMediaPlayer.start();
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    @Override
    public void reset() {
        mPrepared = false;
        mBufferPercent = 0;
        mMediaPlayer.reset();
    }

    @Override
    public void release() {
        mPrepared = false;
        mMediaPlayer.release();
    }

    @Override
    public boolean isPlaying() {
        return mPrepared && mMediaPlayer.isPlaying();
    }

    @Override
    public void setVolume(float left, float right) {
        mMediaPlayer.setVolume(left, right);
    }

    @Override
    public void seekTo(long milliseconds) {
        mMediaPlayer.seekTo((int) milliseconds);
    }

    @Override
    public long getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * A live stream reports no length, which reads 0.
     */
    @Override
    public long getDuration() {
        return mPrepared ? Math.max(mMediaPlayer.getDuration(), 0) : 0;
    }

    @Override
    public int getBufferedPercent() {
        return mBufferPercent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        mListener.onPrepared();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mListener.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mListener.onError();
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mBufferPercent = percent;
    }
}
