package com.renvanor.avc;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on. Negative times show as
 * 0:00.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        // Partial seconds are cut, e.g. 59999 gives "0:59"; 3723000 gives "1:02:03".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
