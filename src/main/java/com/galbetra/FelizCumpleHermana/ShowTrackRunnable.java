/*
 * Switches the player to a new track that has no metadata. It closes dialog 3, stops and resets
 * playback, and stores the track's URI and duration with empty info fields. It then refreshes the
 * UI, marks the player ready and shows dialog 2.
 */
package com.galbetra.FelizCumpleHermana;

final class ShowTrackRunnable implements Runnable {
    ShowTrackRunnable(Audio134686 audio, AudioItem track) {
        this.audio = audio;
        this.track = track;
    }

    final Audio134686 audio;
    final AudioItem track;

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopPlayback();
        audio.resetProgress();
        audio.trackUrl = track.uri;
        audio.trackInfoTitle = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoShoutcast = "";
        audio.trackDuration = track.duration;
        audio.refreshPlayerUi();
        audio.readyToPlay = true;
        audio.showDialog(2);
    }
}
