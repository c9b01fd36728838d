/*
 * Reads the player type from the app's private preferences file named by PREFS_NAME, under the key
 * KEY_PLAYER_TYPE, and falls back to STREAM when the key is absent.
 */
package com.daltalin.satar;

import android.content.Context;
import android.content.SharedPreferences;

public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.daltalin.satar.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type (a PlayerType name); STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // PlayerType.valueOf throws IllegalArgumentException when the stored string is not the
        // exact name of a PlayerType constant.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
