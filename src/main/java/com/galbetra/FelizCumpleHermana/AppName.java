package com.galbetra.FelizCumpleHermana;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
public class AppName {
    public static int getResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }
}
