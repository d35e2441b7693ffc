/*
 * Stand-in for ExoMedia's EMAudioPlayer (com.devbrackets.android.exomedia), which no registry
 * serves in the version this app was written for. It plays through android.media.MediaPlayer.
 */
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.MediaPlayer;

public class EMAudioPlayer extends MediaPlayer {
    /**
     * Context is unused, unlike ExoMedia's.
     */
    public EMAudioPlayer(Context context) {
        super();
    }
}
