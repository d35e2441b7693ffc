/*
 * Stand-in for PlaylistCore 1.x (com.devbrackets.android.playlistcore), which no registry serves:
 * own code written from this app's callers. Runs an update once a second on the creating thread's
 * looper until released.
 */
package com.devbrackets.android.playlistcore.util;

import android.os.Handler;

public class MediaProgressPoll {
    private static final int INTERVAL = 1000;

    private final Handler handler = new Handler();
    private final Runnable poll;

    public MediaProgressPoll(final Runnable update) {
        poll = new Runnable() {
            @Override
            public void run() {
                update.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        release();
        handler.post(poll);
    }

    public void release() {
        handler.removeCallbacks(poll);
    }
}
