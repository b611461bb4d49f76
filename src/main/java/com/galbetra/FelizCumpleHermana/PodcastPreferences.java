package com.galbetra.FelizCumpleHermana;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferences {
    /**
     * The player type kept in the app's default preferences; STREAM when none is kept.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
