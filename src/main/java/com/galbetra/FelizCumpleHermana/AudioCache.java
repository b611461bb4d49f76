/*
 * A URI-keyed audio cache that records state and progress, starts downloads and deletions, and
 * maps between item URIs and the paths of their local files.
 */
package com.galbetra.FelizCumpleHermana;

import android.app.PendingIntent;

/**
 * The cache operations AudioCacheService offers.
 */
public interface AudioCache {
    void setProgress(String uri, int progress);

    void setProgress(String uri, int progress, CacheItem.CacheState state);

    void setState(String uri, CacheItem.CacheState state);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String uri);

    boolean delete(String uri);

    CacheItem getItem(String uri);

    boolean contains(String uri);

    boolean isStored(String uri);

    String getPath(String uri);

    /**
     * The reverse of getPath: it finds the URI from a stored file's path.
     */
    String getKey(String path);

    String getDirectory();
}
