/*
 * Gives the one wall-clock Clock, with every reading taken from Joda's
 * DateTimeUtils.currentTimeMillis. A fixed or offset Joda time therefore also moves seconds and
 * now.
 */
package com.obdaro.time;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

import java.util.concurrent.TimeUnit;

/**
 * The wall clock, read through Joda so that Joda's current-time settings apply.
 */
public final class SystemClock implements Clock {

    private static final SystemClock INSTANCE = new SystemClock();

    private SystemClock() {
    }

    public static Clock getInstance() {
        return INSTANCE;
    }

    @Override
    public long timestamp() {
        return DateTimeUtils.currentTimeMillis();
    }

    @Override
    public long seconds() {
        // Truncates toward zero: 1999 ms gives 1 second.
        return TimeUnit.MILLISECONDS.toSeconds(timestamp());
    }

    @Override
    public DateTime now() {
        // Uses the default time zone, unlike TimeUtils.millisToUtcDateTime.
        return new DateTime(timestamp());
    }
}
