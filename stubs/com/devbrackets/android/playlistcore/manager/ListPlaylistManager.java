/*
 * Stand-in for PlaylistCore 1.x (com.devbrackets.android.playlistcore), which no registry serves:
 * own code written from this app's callers. Holds the playlist and its position, reaches the media
 * service as an Android app does (starts and binds it), and hands the service's events to the
 * registered listeners.
 */
package com.devbrackets.android.playlistcore.manager;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.devbrackets.android.playlistcore.event.MediaProgress;
import com.devbrackets.android.playlistcore.listener.PlaylistListener;
import com.devbrackets.android.playlistcore.listener.ProgressListener;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore;

import java.util.ArrayList;
import java.util.List;

public abstract class ListPlaylistManager<I extends IPlaylistItem> {

    private interface ServiceCommand<I extends IPlaylistItem> {
        void run(PlaylistServiceCore<I, ?> service);
    }

    protected List<I> items;
    protected int currentPosition = 0;
    /**
     * The bound media service; null until the first command binds it.
     */
    @Nullable
    protected PlaylistServiceCore<I, ?> service;
    /**
     * Starts the media service with the stop action, e.g. from an alarm.
     */
    protected PendingIntent stopPendingIntent;

    private final List<PlaylistListener<I>> playlistListeners = new ArrayList<>();
    private final List<ProgressListener> progressListeners = new ArrayList<>();
    private final List<ServiceCommand<I>> pendingCommands = new ArrayList<>();
    private boolean binding = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = (PlaylistServiceCore<I, ?>) ((PlaylistServiceCore.LocalBinder) binder).getService();
            binding = false;
            for (ServiceCommand<I> command : new ArrayList<>(pendingCommands)) {
                command.run(service);
            }
            pendingCommands.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public ListPlaylistManager() {
        Intent stopIntent = new Intent(getApplication(), getMediaServiceClass());
        stopIntent.setAction(PlaylistServiceCore.ACTION_STOP);
        stopPendingIntent = PendingIntent.getService(getApplication(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @NonNull
    protected abstract Application getApplication();

    @NonNull
    protected abstract Class<? extends Service> getMediaServiceClass();

    public abstract int findNextAllowedPosition(@IntRange(from = 0) int position);

    public abstract int findPreviousAllowedPosition(@IntRange(from = 0) int position);

    /**
     * The list is copied, so the caller's list and the playlist change apart.
     */
    public void setParameters(List<I> items, int startIndex) {
        this.items = new ArrayList<>(items);
        setCurrentPosition(startIndex);
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Nullable
    public I getItem(int position) {
        return position >= 0 && position < getItemCount() ? items.get(position) : null;
    }

    @Nullable
    public I getCurrentItem() {
        return getItem(currentPosition);
    }

    /**
     * @return the position of the first item with this id, or -1
     */
    public int getPositionForItem(long id) {
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    protected boolean isAllowedType(@Nullable I item) {
        return item != null && item.getMediaType() != 0;
    }

    public boolean isNextAvailable() {
        return getItemCount() > 0 && findNextAllowedPosition(currentPosition + 1) != currentPosition;
    }

    public boolean isPreviousAvailable() {
        return getItemCount() > 0 && findPreviousAllowedPosition(currentPosition - 1) != currentPosition;
    }

    @Nullable
    public I next() {
        currentPosition = findNextAllowedPosition(currentPosition + 1);
        return getCurrentItem();
    }

    @Nullable
    public I previous() {
        currentPosition = findPreviousAllowedPosition(currentPosition - 1);
        return getCurrentItem();
    }

    public PlaylistServiceCore.PlaybackState getCurrentPlaybackState() {
        return service != null ? service.getCurrentPlaybackState() : PlaylistServiceCore.PlaybackState.STOPPED;
    }

    public void play(List<I> items, int position, long seekPosition, boolean startPaused) {
        setParameters(items, position);
        play(seekPosition, startPaused);
    }

    public void play(final long seekPosition, final boolean startPaused) {
        withService(service -> service.startPlayback(seekPosition, startPaused));
    }

    public void invokePausePlay() {
        withService(PlaylistServiceCore::performPlayPause);
    }

    public void invokeStop() {
        if (service != null) {
            service.stopPlayback();
        }
    }

    public void invokeSeekStarted() {
        if (service != null) {
            service.performSeekStarted();
        }
    }

    public void invokeSeekEnded(long seekPosition) {
        if (service != null) {
            service.performSeekEnded(seekPosition);
        }
    }

    /**
     * Runs the command on the bound service; the first command starts and binds it, and the
     * commands wait until it is connected.
     */
    private void withService(ServiceCommand<I> command) {
        if (service != null) {
            command.run(service);
            return;
        }
        pendingCommands.add(command);
        if (!binding) {
            binding = true;
            Intent intent = new Intent(getApplication(), getMediaServiceClass());
            intent.setAction(PlaylistServiceCore.ACTION_START);
            getApplication().startService(intent);
            getApplication().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void registerPlaylistListener(PlaylistListener<I> listener) {
        playlistListeners.add(listener);
    }

    public void unRegisterPlaylistListener(PlaylistListener<I> listener) {
        playlistListeners.remove(listener);
    }

    public void registerProgressListener(ProgressListener listener) {
        progressListeners.add(listener);
    }

    public void unRegisterProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    public void onPlaylistItemChanged(@Nullable I item, boolean hasNext, boolean hasPrevious) {
        for (PlaylistListener<I> listener : new ArrayList<>(playlistListeners)) {
            if (listener.onPlaylistItemChanged(item, hasNext, hasPrevious)) {
                return;
            }
        }
    }

    public void onPlaybackStateChanged(PlaylistServiceCore.PlaybackState state) {
        for (PlaylistListener<I> listener : new ArrayList<>(playlistListeners)) {
            if (listener.onPlaybackStateChanged(state)) {
                return;
            }
        }
    }

    public void onProgressUpdated(MediaProgress progress) {
        for (ProgressListener listener : new ArrayList<>(progressListeners)) {
            if (listener.onProgressUpdated(progress)) {
                return;
            }
        }
    }
}
