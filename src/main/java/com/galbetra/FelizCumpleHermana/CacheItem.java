package com.galbetra.FelizCumpleHermana;

/**
 * One entry of an AudioCacheMap: where the file of a URI is stored, whether it is downloaded, its
 * state, download progress and playback position.
 */
public class CacheItem {
    /**
     * READY is the idle state: no download, queue or playback going on for the item.
     */
    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    boolean downloaded;
    String filePath = "";
    CacheState status = CacheState.READY;
    int progress;
    int playbackPosition;

    static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.filePath = filePath;
        item.status = status;
        item.progress = progress;
        item.playbackPosition = playbackPosition;
        return item;
    }
}
