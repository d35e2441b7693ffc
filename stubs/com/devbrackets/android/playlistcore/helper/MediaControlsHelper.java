/*
 * Stand-in for PlaylistCore 1.x (com.devbrackets.android.playlistcore), which no registry serves:
 * own code written from this app's callers. Keeps a media session with the current item, so the
 * lock screen shows it and headset buttons reach the service.
 */
package com.devbrackets.android.playlistcore.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.devbrackets.android.playlistcore.manager.IPlaylistItem;

public class MediaControlsHelper {
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

    private final MediaSessionCompat mediaSession;

    public MediaControlsHelper(Context context, MediaSessionCompat.Callback callback) {
        mediaSession = new MediaSessionCompat(context, "MediaControlsHelper");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(callback);
    }

    public void update(IPlaylistItem item, Bitmap artwork, boolean playing) {
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, item.getAlbum())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getArtist())
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork)
                .build());
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                .build());
        mediaSession.setActive(true);
    }

    public void release() {
        mediaSession.release();
    }
}
