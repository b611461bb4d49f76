package com.galbetra.FelizCumpleHermana;

import android.os.Handler;

/**
 * Runs a blink step every interval while running; the owner posts runnable and sets running.
 */
public class Blinker {
    boolean running = false;
    final Handler handler = new Handler();
    final long interval = 500L;
    final Runnable runnable;

    public Blinker(final Runnable blink) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    blink.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
