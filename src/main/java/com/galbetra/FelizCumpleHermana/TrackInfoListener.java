package com.galbetra.FelizCumpleHermana;

public interface TrackInfoListener {
    /**
     * A null info means no tags could be read.
     */
    void onTrackInfo(TrackInfo info);
}
