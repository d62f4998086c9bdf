/*
 * Reads the player type stored by name under player_type. A missing setting, or a name that
 * matches no constant, falls back to STREAM instead of throwing.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings stored in the app's default preferences. */
public final class PodcastPreferences {
    public static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
