package com.galbetra.FelizCumpleHermana;

/**
 * The tags of one track, as a TrackInfoListener receives them.
 */
public class TrackInfo {
    String title;
    String artist;
    String album;
}
