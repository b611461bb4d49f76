/*
 * Receives fetched track info and applies it to the player the way ShowTrackRunnable does, except
 * that title, artist and album come from the result. The shoutcast field is always cleared.
 */
package com.galbetra.FelizCumpleHermana;

final class TrackInfoCallback implements TrackInfoListener {
    TrackInfoCallback(Audio134686 audio, AudioItem track) {
        this.audio = audio;
        this.track = track;
    }

    final Audio134686 audio;
    final AudioItem track;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.stopPlayback();
        audio.trackUrl = track.uri;
        // A null result leaves the three fields empty rather than null, matching the no-metadata
        // path.
        if (info != null) {
            audio.trackInfoTitle = info.title;
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
        } else {
            audio.trackInfoTitle = "";
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackDuration = track.duration;
        audio.refreshPlayerUi();
        audio.readyToPlay = true;
        audio.resetProgress();
        audio.showDialog(2);
    }
}
