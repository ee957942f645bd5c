/*
 * Looks up which player type the user chose, falling back to STREAM when nothing is stored.
 */
package com.renvanor.avc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the user's player settings from the app's default preferences.
 */
final class PodcastPreferences {
    private static final String PREFS_NAME = "com.renvanor.avc_preferences";
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored text must be the exact name of a PlayerType constant, since valueOf throws
        // IllegalArgumentException for any other string.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
