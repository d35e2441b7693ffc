/*
 * Stand-in for PlaylistCore 1.x (com.devbrackets.android.playlistcore), which no registry serves:
 * own code written from this app's callers. The player that the playlist service plays through.
 */
package com.devbrackets.android.playlistcore.api;

import android.content.Context;
import android.net.Uri;

public interface AudioPlayerApi {
    interface Listener {
        void onPrepared();

        void onCompletion();

        void onError();
    }

    void setListener(Listener listener);

    void setDataSource(Context context, Uri uri);

    void prepareAsync();

    void play();

    void pause();

    void reset();

    void release();

    boolean isPlaying();

    void setVolume(float left, float right);

    void seekTo(long milliseconds);

    long getCurrentPosition();

    long getDuration();

    int getBufferedPercent();
}
