package com.daltalin.satar;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour; "0:00" for 0 or less.
     */
    public static String format(int ms) {
        if (ms <= 0)
            return "0:00";

        // Drops the milliseconds. For example, 3725999 ms gives 3725 s, which is 1 h, 2 min, 5 s,
        // shown as "1:02:05".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
