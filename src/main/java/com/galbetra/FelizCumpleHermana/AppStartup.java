package com.galbetra.FelizCumpleHermana;

public class AppStartup {
    /**
     * Registers the listener that turns the first activity start and the last activity stop into
     * foreground and background events.
     */
    public static void init() {
        AndromoApplication.foregroundListener = new AndromoApplication.ForegroundListener() {
            @Override
            public void onStateChanged(boolean isForeground) {
                AndromoApplication.dispatchForegroundState(isForeground);
            }
        };
    }
}
