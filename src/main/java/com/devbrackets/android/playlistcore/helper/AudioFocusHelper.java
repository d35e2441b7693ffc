package com.devbrackets.android.playlistcore.helper;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class AudioFocusHelper {
    protected AudioFocusListener audioFocusListener;
    @Nullable
    protected AudioFocusCallback callbacks;
    @NonNull
    protected Focus currentFocus = Focus.NONE;
    @NonNull
    protected AudioManager audioManager;

    /**
     * Initializes a new instance of the AudioFocusHelper
     *
     * @param context The context to use to retrieve the {@link AudioManager}
     */
    public AudioFocusHelper(@NonNull Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioFocusListener = new AudioFocusListener();
    }

    /**
     * Links the {@link AudioFocusCallback} with the internal
     * listener, this should be set to null when no-longer needed (i.e. in
     * the {@link android.app.Service#onDestroy()} method)
     *
     * @param callback The callbacks to perform on Audio Focus events
     */
    public void setAudioFocusCallback(@Nullable AudioFocusCallback callback) {
        callbacks = callback;
    }

    /**
     * Retrieves the current focus of the Audio player
     *
     * @return The current audio focus
     */
    @NonNull
    public Focus getCurrentAudioFocus() {
        return currentFocus;
    }

    /**
     * Requests the ability to play audio
     *
     * @return {@code true} if the focus was granted
     */
    public boolean requestFocus() {
        // Already holding focus returns true without asking the AudioManager again.
        if (currentFocus == Focus.FOCUSED) {
            return true;
        }

        // A granted request holds the focus, so a later abandonFocus gives it back even when no
        // focus change has reached the listener.
        int status = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == status) {
            currentFocus = Focus.FOCUSED;
        }
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == status;
    }

    /**
     * Abandons the audio focus
     *
     * @return {@code true} if the focus was lost
     */
    public boolean abandonFocus() {
        // NONE counts as already abandoned, but the ducking and no-duck states still go through
        // abandonAudioFocus.
        if (currentFocus == Focus.NONE) {
            return true;
        }

        int status = audioManager.abandonAudioFocus(audioFocusListener);
        // The state is reset to NONE only when the system grants the abandon; on failure the
        // previous focus state is kept.
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == status) {
            currentFocus = Focus.NONE;
        }

        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == status;
    }

    /**
     * The internal listener for handling the audio focus changes
     */
    protected class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Each branch updates currentFocus before notifying callbacks, so a callback that
            // reads getCurrentAudioFocus sees the new state.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    //We have gained focus
                    currentFocus = Focus.FOCUSED;
                    postAudioFocusGained();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    //We have temporarily lost focus, but can play at a lower volume
                    currentFocus = Focus.NO_FOCUS_CAN_DUCK;
                    postAudioFocusLost(true);
                    break;

                // A transient loss and a permanent loss map to the same state and both report
                // canDuck as false.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    //We have temporarily lost focus or lost focus and should stop playback
                    currentFocus = Focus.NO_FOCUS_NO_DUCK;
                    postAudioFocusLost(false);
                    break;

                // Other focus codes leave the state unchanged and fire no callback.
                default:
            }
        }

        public void postAudioFocusGained() {
            // Callbacks may be cleared at any time through setAudioFocusCallback, so every post
            // checks for null first.
            if (callbacks != null) {
                callbacks.onAudioFocusGained();
            }
        }

        public void postAudioFocusLost(boolean canDuck) {
            if (callbacks != null) {
                callbacks.onAudioFocusLost(canDuck);
            }
        }
    }

    /**
     * An enumeration to simply represent the various
     * focus states
     */
    public enum Focus {
        NONE,
        NO_FOCUS_NO_DUCK,
        NO_FOCUS_CAN_DUCK,
        FOCUSED,
    }

    /**
     * The boolean results of these methods are ignored by the listener.
     */
    public interface AudioFocusCallback {
        boolean onAudioFocusGained();

        boolean onAudioFocusLost(boolean canDuck);
    }
}
