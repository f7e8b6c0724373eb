/*
 * Static, stateless reads of player settings from the default shared preferences; every call reads
 * the preferences again, so changes show at once.
 */
package com.rennono.GlassBreakingSounds;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    /**
     * Not instantiable; only the static methods are used.
     */
    private PodcastPreferences() {
    }

    /**
     * Returns the player type saved under "player_type" (a PlayerType name), or STREAM when none is
     * saved or the saved value names no type.
     */
    public static PlayerType getPlayerType(Context context) {
        // With no saved value this is null, which equals no type name, so the loop falls through
        // to STREAM; a renamed or misspelled value does the same.
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
