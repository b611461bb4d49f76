/*
 * Formats a playback position given in milliseconds as a clock string.
 */
package com.galbetra.FelizCumpleHermana;

import java.util.Locale;

public class TimeFormatter {
    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Example: 3723500 ms gives 3723 s, so hours 1, minutes 62 % 60 = 2 and seconds 3, printed
        // as "1:02:03".
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
