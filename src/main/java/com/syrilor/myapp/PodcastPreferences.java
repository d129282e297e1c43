/*
 * Reads the player mode, stored by enum name in the default shared preferences, falling back to
 * STREAM.
 */
package com.syrilor.myapp;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings.
 */
public class PodcastPreferences {

    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_MODE", PlayerMode.STREAM.name()));
    }
}
