package com.obberia.gudanglaguqosidah;

import android.content.Context;

/**
 * The user's settings for playing audio.
 */
final class PodcastPreferences {

    /**
     * Holds static methods only; the private constructor keeps it from being created.
     */
    private PodcastPreferences() {
    }

    /**
     * The audio screens play through the app's own player: there is no other player type to choose.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
