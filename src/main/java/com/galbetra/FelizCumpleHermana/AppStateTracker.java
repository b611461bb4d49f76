package com.galbetra.FelizCumpleHermana;

import android.content.Context;

/**
 * Keeps whether the app is in the foreground, as reported by AndromoApplication.
 */
public class AppStateTracker {
    private static volatile boolean foreground = false;

    public static void onForeground() {
        foreground = true;
    }

    /**
     * context may be null when this runs before the application's onCreate.
     */
    public static void onBackground(Context context) {
        foreground = false;
    }

    public static boolean isForeground() {
        return foreground;
    }
}
