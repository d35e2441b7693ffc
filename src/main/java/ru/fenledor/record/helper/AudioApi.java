package ru.fenledor.record.helper;

import com.devbrackets.android.exomedia.EMAudioPlayer;

/**
 * Plays the playlist through ExoMedia's EMAudioPlayer, a MediaPlayer.
 */
public class AudioApi extends MediaPlayerApi {
    public AudioApi(EMAudioPlayer audioPlayer) {
        super(audioPlayer);
    }
}
