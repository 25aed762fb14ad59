/*
 * Gives one static point for pausing a shared MediaPlayer. pause does nothing when there is no
 * player or when it is not playing.
 */
package com.solvito.newer.tiku.util;

import android.media.MediaPlayer;

/**
 * Holds the app's other audio playback, which MusicPlayService pauses before it plays.
 */
public class KaoBaPlayManager {
    private static MediaPlayer mediaPlayer;

    public static void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }
}
