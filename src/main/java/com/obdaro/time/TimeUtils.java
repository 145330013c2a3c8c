/*
 * Turns epoch milliseconds into Joda DateTime values pinned to UTC.
 */
package com.obdaro.time;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Conversions between time values.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    public static DateTime millisToUtcDateTime(long millis) {
        return new DateTime(millis, DateTimeZone.UTC);
    }
}
