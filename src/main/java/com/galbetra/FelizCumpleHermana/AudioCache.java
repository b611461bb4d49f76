package com.galbetra.FelizCumpleHermana;

import android.app.PendingIntent;

/**
 * The cache operations AudioCacheService offers; the filename arguments are the items' URIs.
 */
public interface AudioCache {
    void setProgress(String filename, int progress);

    void setProgress(String filename, int progress, CacheItem.CacheState state);

    void setState(String filename, CacheItem.CacheState state);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String uri);

    boolean delete(String filename);

    CacheItem getItem(String filename);

    boolean contains(String filename);

    boolean isStored(String filename);

    String getPath(String uri);

    String getKey(String filename);

    String getDirectory();
}
