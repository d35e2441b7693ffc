/*
 * Stand-in for PlaylistCore 1.x (com.devbrackets.android.playlistcore), which no registry serves:
 * own code written from this app's callers. Adds the notification and the media session (lock
 * screen, headset buttons) to the playlist service, with the images that the app supplies.
 */
package com.devbrackets.android.playlistcore.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.devbrackets.android.playlistcore.helper.MediaControlsHelper;
import com.devbrackets.android.playlistcore.manager.IPlaylistItem;
import com.devbrackets.android.playlistcore.manager.ListPlaylistManager;

public abstract class BasePlaylistService<I extends IPlaylistItem, M extends ListPlaylistManager<I>> extends PlaylistServiceCore<I, M> {
    private static final int LARGE_IMAGE_SIZE = 100;

    protected MediaControlsHelper mediaControlsHelper;
    private NotificationManager notificationManager;

    protected abstract int getNotificationId();

    @NonNull
    protected abstract PendingIntent getNotificationClickPendingIntent();

    @Nullable
    protected abstract Bitmap getDefaultLargeNotificationImage();

    @DrawableRes
    protected abstract int getNotificationIconRes();

    @DrawableRes
    protected abstract int getRemoteViewIconRes();

    @Nullable
    protected abstract Bitmap getLargeNotificationImage();

    @Nullable
    protected abstract Bitmap getRemoteViewArtwork();

    /**
     * Loads the item's notification image and calls onLargeNotificationImageUpdated when it is
     * there.
     */
    protected abstract void updateLargeNotificationImage(int size, I playlistItem);

    /**
     * Loads the item's lock screen artwork and calls onRemoteViewArtworkUpdated when it is there.
     */
    protected abstract void updateRemoteViewArtwork(I playlistItem);

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mediaControlsHelper = new MediaControlsHelper(this, new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                performPlayPause();
            }

            @Override
            public void onPause() {
                performPlayPause();
            }

            @Override
            public void onStop() {
                performStop();
            }

            @Override
            public void onSkipToNext() {
                performNext();
            }

            @Override
            public void onSkipToPrevious() {
                performPrevious();
            }
        });
    }

    @Override
    protected void mediaItemChanged() {
        super.mediaItemChanged();
        if (currentPlaylistItem != null) {
            updateLargeNotificationImage(LARGE_IMAGE_SIZE, currentPlaylistItem);
            updateRemoteViewArtwork(currentPlaylistItem);
        }
    }

    @Override
    protected void postPlaybackStateChanged() {
        super.postPlaybackStateChanged();
        updateNotification();
    }

    /**
     * Takes the notification of the stopped item away.
     */
    protected void onMediaStopped(I playlistItem) {
        stopForeground(true);
        notificationManager.cancel(getNotificationId());
    }

    protected void onLargeNotificationImageUpdated() {
        updateNotification();
    }

    protected void onRemoteViewArtworkUpdated() {
        updateNotification();
    }

    /**
     * Shows the current item: in the foreground while it plays or prepares, as a plain
     * notification otherwise, until onMediaStopped takes it away.
     */
    protected void updateNotification() {
        PlaybackState state = getCurrentPlaybackState();
        if (currentPlaylistItem == null || state == PlaybackState.STOPPED) {
            return;
        }
        Bitmap artwork = getRemoteViewArtwork();
        mediaControlsHelper.update(currentPlaylistItem,
                artwork != null ? artwork : BitmapFactory.decodeResource(getResources(), getRemoteViewIconRes()), isPlaying());

        Bitmap largeImage = getLargeNotificationImage();
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIconRes())
                .setLargeIcon(largeImage != null ? largeImage : getDefaultLargeNotificationImage())
                .setContentTitle(currentPlaylistItem.getTitle())
                .setContentText(currentPlaylistItem.getArtist() + " - " + currentPlaylistItem.getAlbum())
                .setContentIntent(getNotificationClickPendingIntent())
                .build();
        if (isPlaying() || state == PlaybackState.PREPARING) {
            startForeground(getNotificationId(), notification);
        } else {
            stopForeground(false);
            notificationManager.notify(getNotificationId(), notification);
        }
    }
}
