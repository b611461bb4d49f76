package com.galbetra.FelizCumpleHermana;

import android.content.Context;

public class AppModules {
    /**
     * This app has no optional modules to set up.
     */
    public static void init(Context context) {
    }
}
