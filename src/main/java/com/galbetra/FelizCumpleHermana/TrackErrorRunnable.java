package com.galbetra.FelizCumpleHermana;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
    TrackErrorRunnable(Audio134686 audio) {
        this.audio = audio;
    }

    final Audio134686 audio;

    /**
     * Closes dialog 3, then shows the failure toast as a long toast.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
