package com.rennono.GlassBreakingSounds;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Returns the player type saved under "player_type" (a PlayerType name, any case), or STREAM
     * when none is saved or the saved value names no type.
     */
    public static PlayerType getPlayerType(Context context) {
        String value;
        try {
            value = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", null);
        } catch (ClassCastException e) {
            value = null;
        }

        if (value != null) {
            String name = value.trim();
            for (PlayerType type : PlayerType.values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return PlayerType.STREAM;
    }
}
