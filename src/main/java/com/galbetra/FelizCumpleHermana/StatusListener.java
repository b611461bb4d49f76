/*
 * Callback telling a listener the new cache state of one URI.
 */
package com.galbetra.FelizCumpleHermana;

public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
