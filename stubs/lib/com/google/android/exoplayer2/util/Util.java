/**
 * Stand-in for ExoPlayer 2.7 Util (no served version has the API this app calls).
 */
package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.C;

import java.util.Formatter;

public final class Util {

    private Util() {
    }

    /** Formats a time as [-][h:]mm:ss, rounded to the second; an unknown time shows as 00:00. */
    public static String getStringForTime(StringBuilder builder, Formatter formatter, long timeMs) {
        if (timeMs == C.TIME_UNSET) {
            timeMs = 0;
        }
        String sign = timeMs < 0 ? "-" : "";
        long totalSeconds = (Math.abs(timeMs) + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = totalSeconds / 60 % 60;
        long hours = totalSeconds / 3600;
        builder.setLength(0);
        return hours > 0
                ? formatter.format("%s%d:%02d:%02d", sign, hours, minutes, seconds).toString()
                : formatter.format("%s%02d:%02d", sign, minutes, seconds).toString();
    }
}
