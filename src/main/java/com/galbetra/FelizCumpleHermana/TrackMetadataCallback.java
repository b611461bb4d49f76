/*
 * Links a metadata fetch to the player: a result is handed to showTrackInfo along with the track.
 */
package com.galbetra.FelizCumpleHermana;

final class TrackMetadataCallback implements MetadataFetcher.Callback {
    TrackMetadataCallback(Audio134686 audio, AudioItem track) {
        this.audio = audio;
        this.track = track;
    }

    final Audio134686 audio;
    final AudioItem track;

    @Override
    public final void onResult(ShoutcastInfo info) {
        audio.showTrackInfo(track, info);
    }

    @Override
    public final void onError(String error, int code) {
        // Only codes -3 and -1 record the message; any other code is ignored and nothing is shown.
        if (code == -3 || code == -1) {
            audio.errorMessage = error;
        }

    }
}
