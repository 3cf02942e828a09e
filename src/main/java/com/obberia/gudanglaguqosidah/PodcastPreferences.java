package com.obberia.gudanglaguqosidah;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's settings for playing audio.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
