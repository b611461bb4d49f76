package com.galbetra.FelizCumpleHermana;

final class TrackInfoCallback implements TrackInfoListener {
    TrackInfoCallback(Audio134686 audio, AudioItem track) {
        this.audio = audio;
        this.track = track;
    }

    final Audio134686 audio;
    final AudioItem track;

    /**
     * Closes dialog 3 and stops current playback before switching to the track's url; a null info
     * blanks title, artist and album.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.stopPlayback();
        audio.trackUrl = track.url;
        if (info != null) {
            audio.infoTitle = info.title;
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
        } else {
            audio.infoTitle = "";
            audio.infoArtist = "";
            audio.infoAlbum = "";
        }
        audio.infoExtra = "";
        audio.trackDuration = track.duration;
        audio.updateTrackInfo();
        audio.readyToPlay = true;
        audio.resetPlaybackState();
        audio.showDialog(2);
    }
}
