/*
 * Stand-in for PlaylistCore 1.x (com.devbrackets.android.playlistcore), which no registry serves:
 * own code written from this app's callers. Position and duration are in milliseconds.
 */
package com.devbrackets.android.playlistcore.event;

public class MediaProgress {
    private final long position;
    private final int bufferPercent;
    private final long duration;

    public MediaProgress(long position, int bufferPercent, long duration) {
        this.position = position;
        this.bufferPercent = bufferPercent;
        this.duration = duration;
    }

    public long getPosition() {
        return position;
    }

    public int getBufferPercent() {
        return bufferPercent;
    }

    public long getDuration() {
        return duration;
    }
}
