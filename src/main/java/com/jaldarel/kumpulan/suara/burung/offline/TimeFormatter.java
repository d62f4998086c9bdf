/*
 * Renders milliseconds as minutes and two-digit seconds, clamping negatives to zero: 75500 gives
 * 75 seconds, shown as "1:15".
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import java.util.Locale;

/** Formats a time in milliseconds as minutes and seconds, "m:ss". */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
