/*
 * Null object for SessionInfo: one shared instance whose getters return fixed values (zero
 * duration, start and end at millisecond 0 UTC, a fixed id, INVALID_LAT_LNG coordinates, closed)
 * and whose mutators do nothing, so callers can hold it instead of null.
 */
package com.obdaro.android.mln.session;

import com.obdaro.time.Clock;
import com.obdaro.time.TimeUtils;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * this is to return an empty session info while not using null
 */
public class InvalidSessionInfo extends SessionInfo {
    private static final String INVALID_SESSION_ID = "InvalidSessionId";

    /**
     * Created once at class load; the private constructor keeps it the only instance, so identity
     * comparison against getInstance() works.
     */
    private static final InvalidSessionInfo instance = new InvalidSessionInfo();

    private InvalidSessionInfo() {
    }

    public static InvalidSessionInfo getInstance() {
        return instance;
    }

    @Override
    public SessionInfo getLastSession() {
        // Returns itself, so following the last-session chain from here never yields null.
        return this;
    }

    @Override
    public Duration getDuration() {
        return Duration.millis(0);
    }

    @Override
    public DateTime getEndDate() {
        return TimeUtils.millisToUtcDateTime(0);
    }

    @Override
    public DateTime getStartDate() {
        return TimeUtils.millisToUtcDateTime(0);
    }

    @Override
    void setLastSession(SessionInfo ignoredInfo) {
        //intentionally empty
    }

    @Override
    public String getSessionId() {
        return INVALID_SESSION_ID;
    }

    @Override
    void updateEndTime(final Clock ignoredClock) {
        //intentionally empty
    }

    @Override
    public double getLatitude() {
        return INVALID_LAT_LNG;
    }

    @Override
    void setLatitude(final double ignoredLatitude) {
        // intentionally empty
    }

    @Override
    public double getLongitude() {
        return INVALID_LAT_LNG;
    }

    @Override
    void setLongitude(final double ignoredLongitude) {
        // intentionally empty
    }

    @Override
    void close() {
        // intentionally empty
    }

    @Override
    public boolean isClosed() {
        return true;
    }
}
