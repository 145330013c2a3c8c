package com.obdaro.android.mln.session.events;

/**
 * Something that happened in a session, at a time in epoch milliseconds.
 */
public interface Event {

    /**
     * Epoch milliseconds, the same scale as System.currentTimeMillis.
     */
    long getTimestamp();
}
