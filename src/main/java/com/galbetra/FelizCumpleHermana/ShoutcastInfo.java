package com.galbetra.FelizCumpleHermana;

/**
 * The statistics of a SHOUTcast server, as its /7.html page gives them: current listeners,
 * status, peak listeners, max listeners, unique listeners, bitrate and the song title.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    /**
     * 0 means the source is offline.
     */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String streamTitle = "";

    /**
     * The shared instance for "no statistics"; callers compare it by identity.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    final String getStreamTitle() {
        return streamTitle != null ? streamTitle : "";
    }
}
