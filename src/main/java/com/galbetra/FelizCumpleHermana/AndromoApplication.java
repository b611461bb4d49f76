/*
 * Sets up the process-wide application object: it installs multidex, reports foreground and
 * background changes to one static listener by counting started activities, and caches the
 * resources and application context in statics. It also runs the startup and service initializers
 * and prepares the rating-prompt values in shared preferences. The static getters return null
 * until onCreate has run.
 */
package com.galbetra.FelizCumpleHermana;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import java.util.Date;

import a.a.a.a_2;
import a.a.a.e;

public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;
    /**
     * Single static slot: setting it replaces any earlier listener, and null turns notifications
     * off.
     */
    public static ForegroundListener foregroundListener;
    /**
     * Counts activities between onStart and onStop, so only the 0→1 and 1→0 transitions fire the
     * listener.
     */
    public int startedActivityCount = 0;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Called right after super so that classes from secondary dex files can load before
        // onCreate runs.
        MultiDex.install(this);
    }

    @Override public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public final void onActivityResumed(Activity activity) {}
            public final void onActivityPaused(Activity activity) {}
            public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public final void onActivityDestroyed(Activity activity) {}
            public final void onActivityStarted(Activity activity) {
                startedActivityCount++;

                // When moving from activity A to B, B starts (count 2) before A stops (count 1),
                // so no false background event fires between screens.
                if (startedActivityCount == 1 && foregroundListener != null) {
                    foregroundListener.onStateChanged(true);
                }
            }

            public final void onActivityStopped(Activity activity) {
                startedActivityCount--;

                if (startedActivityCount == 0 && foregroundListener != null) {
                    foregroundListener.onStateChanged(false);
                }
            }
        });

        // Stored before the initializers run, so any of them that use the static getters get
        // non-null values.
        resources = getResources();
        appContext = getApplicationContext();
        AppStartup.init();
        AppServices.init(this);

        // Rating prompt: record the install date on first launch and count launches.
        a_2 rateHelper = a_2.a(this);
        rateHelper.c = 1;
        rateHelper.d = 0;
        rateHelper.e_3 = 1;
        rateHelper.b_3.g_3 = R.string.rate_popup_text;

        // A missing key reads as 0, so the current time is stored only once and later launches
        // keep the first value.
        if (rateHelper.a_5.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0) == 0) {
            SharedPreferences.Editor editor = e.a(rateHelper.a_5);
            editor.putLong("android_rate_install_date", (new Date()).getTime());
            editor.apply();
        }

        int launchCount = e.c(rateHelper.a_5) + 1;
        SharedPreferences.Editor editor = e.a(rateHelper.a_5);
        editor.putInt("android_rate_launch_times", launchCount);
        editor.apply();

        AppModules.init(this);
    }

    public interface ForegroundListener {
        void onStateChanged(boolean isForeground);
    }

    /**
     * Passes appContext to the background handler, so it depends on onCreate having run first.
     */
    static void dispatchForegroundState(boolean isForeground) {
        if (isForeground) {
            AppStateTracker.onForeground();
        } else {
            AppStateTracker.onBackground(appContext);
        }
    }

    public static Resources getAppResources() {
        return resources;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
