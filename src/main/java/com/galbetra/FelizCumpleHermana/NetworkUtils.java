/*
 * Checks connectivity through the system connectivity service, reached via the application context
 * from AndromoApplication so that callers need no context of their own.
 */
package com.galbetra.FelizCumpleHermana;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when the connectivity service reports a connected active network.
     */
    public static boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline rather than throwing.
        return networkInfo != null && networkInfo.isConnected();
    }
}
