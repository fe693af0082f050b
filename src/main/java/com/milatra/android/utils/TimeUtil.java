/*
 * Formats second counts for display; minutes are never wrapped into hours, so 3600 gives "60:00".
 */
package com.milatra.android.utils;

import java.util.Locale;

public class TimeUtil {

    // Seconds as "m:ss", e.g. 65 -> "1:05", 5 -> "0:05".
    public static String getDurationString(int seconds) {
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }
}
