/*
 * Turns a millisecond count into a clock-style string in one static method.
 */
package com.rennono.GlassBreakingSounds;

import java.util.Locale;

/**
 * Formats playback times for the screen's time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", or "h:mm:ss" when it reaches an hour. Zero and
     * negative times give "0:00".
     */
    public static String format(int milliseconds) {
        if (milliseconds <= 0) {
            return "0:00";
        }

        // Integer division drops the sub-second part. For example, 61999 ms is 61 s and shows as
        // "1:01", and 3725000 ms splits into 1 h, 2 min and 5 s for "1:02:05".
        int totalSeconds = milliseconds / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;

        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.US, "%d:%02d", minutes, seconds);
        }
    }
}
