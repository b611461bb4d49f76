package com.galbetra.FelizCumpleHermana;

public interface StatusListener {
    void onStatusChanged(String filename, CacheItem.CacheState state);
}
