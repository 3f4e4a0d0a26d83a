/*
 * Turns a millisecond count into clock-style text, dropping the hour field below one hour and
 * truncating partial seconds.
 */
package com.dordevo.urdutafsir;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter {

    private TimeFormatter() {}

    /** "m:ss", or "h:mm:ss" from one hour; negative times give "0:00" */
    public static String format(int millis) {
        final int totalSeconds;
        final int hours;
        final int minutes;
        final int seconds;

        if (millis < 0) {
            return "0:00";
        }
        // For example, 3,725,999 ms gives 3725 s, that is 1 h, 2 min and 5 s, so "1:02:05"; 59,999
        // ms gives "0:59".
        totalSeconds = millis / 1000;
        hours = totalSeconds / 3600;
        minutes = (totalSeconds / 60) % 60;
        seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII on every device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
