/*
 * Stand-in for PlaylistCore 1.x (com.devbrackets.android.playlistcore), which no registry serves:
 * own code written from this app's callers. Returning true consumes the event.
 */
package com.devbrackets.android.playlistcore.listener;

import android.support.annotation.NonNull;

import com.devbrackets.android.playlistcore.event.MediaProgress;

public interface ProgressListener {
    boolean onProgressUpdated(@NonNull MediaProgress mediaProgress);
}
