/*
 * Stand-in for PlaylistCore 1.x (com.devbrackets.android.playlistcore), which no registry serves:
 * own code written from this app's callers. Returning true consumes the event.
 */
package com.devbrackets.android.playlistcore.listener;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.devbrackets.android.playlistcore.manager.IPlaylistItem;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore;

public interface PlaylistListener<I extends IPlaylistItem> {
    boolean onPlaylistItemChanged(@Nullable I currentItem, boolean hasNext, boolean hasPrevious);

    boolean onPlaybackStateChanged(@NonNull PlaylistServiceCore.PlaybackState playbackState);
}
