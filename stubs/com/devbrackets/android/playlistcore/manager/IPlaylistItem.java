/*
 * Stand-in for PlaylistCore 1.x (com.devbrackets.android.playlistcore), which no registry serves:
 * own code written from this app's callers. An item of a playlist.
 */
package com.devbrackets.android.playlistcore.manager;

import android.support.annotation.Nullable;

public interface IPlaylistItem {
    long getId();

    long getPlaylistId();

    /**
     * 0 marks an item that has nothing to play; the managers skip it.
     */
    int getMediaType();

    @Nullable
    String getMediaUrl();

    @Nullable
    String getDownloadedMediaUri();

    @Nullable
    String getThumbnailUrl();

    @Nullable
    String getArtworkUrl();

    @Nullable
    String getTitle();

    @Nullable
    String getAlbum();

    @Nullable
    String getArtist();
}
