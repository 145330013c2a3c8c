package com.obdaro.android.mln.session;

/**
 * How many times a session's banner ads have rotated.
 */
public interface AdMetricCounter {

    /**
     * Banner rotations counted so far in the session.
     */
    int getBannerAdRotations();
}
