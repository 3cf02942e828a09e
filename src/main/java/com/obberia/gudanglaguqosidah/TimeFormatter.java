package com.obberia.gudanglaguqosidah;

import java.util.Locale;

/**
 * Formats a playback time for the time displays.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param millis a time in ms; less than 0 (no time) shows as 0:00
     * @return "m:ss", or "h:mm:ss" from one hour on
     */
    static String format(int millis) {
        // Truncates to whole seconds, e.g. 3999 ms gives 0:03 and 3723000 ms gives 1:02:03.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
