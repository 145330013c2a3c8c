package com.obdaro.time;

import org.joda.time.DateTime;

/**
 * The current time, replaceable where time must be controlled.
 */
public interface Clock {

    /**
     * Milliseconds since the epoch.
     */
    long timestamp();

    /**
     * Whole seconds since the epoch.
     */
    long seconds();

    /**
     * The current moment as a Joda DateTime, read from the same clock as timestamp().
     */
    DateTime now();
}
