package com.galbetra.FelizCumpleHermana;

import android.content.Context;

public class AppServices {
    /**
     * The app's services are started by its screens when they need them, so none starts here.
     */
    public static void init(Context context) {
    }
}
