package com.galbetra.FelizCumpleHermana;

public final class DownloadPolicy {
    private DownloadPolicy() {
    }

    /**
     * Downloads may start while the device is online.
     */
    public static boolean canDownload() {
        return NetworkUtils.isOnline();
    }
}
