/*
 * Stand-in for Google Analytics for Android (play-services-analytics), whose implementation
 * artifact no registry serves. Trackers keep the hits they are sent; nothing leaves the device.
 * getTracker and Tracker.getHits (not in the real API) read back what was kept.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Map<String, Tracker> trackers = new HashMap<>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        final Tracker tracker = new Tracker(trackingId);
        trackers.put(trackingId, tracker);
        return tracker;
    }

    /**
     * The tracker last made for the tracking id, or null.
     */
    public synchronized Tracker getTracker(String trackingId) {
        return trackers.get(trackingId);
    }
}
