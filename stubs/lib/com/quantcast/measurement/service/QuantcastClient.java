/*
 * Stand-in for the Quantcast Measurement SDK for Android, which no registry serves. It keeps the
 * measured activity count and the logged events; nothing leaves the device.
 */
package com.quantcast.measurement.service;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class QuantcastClient {
    private static final List<String> events = new ArrayList<>();
    private static String apiKey;
    private static int activeActivities;

    private QuantcastClient() {
    }

    /**
     * Ignores userId and labels, which Quantcast's SDK uses.
     */
    public static synchronized void activityStart(Activity activity, String key, String userId, String[] labels) {
        apiKey = key;
        activeActivities++;
    }

    public static synchronized void activityStop() {
        if (activeActivities > 0) {
            activeActivities--;
        }
    }

    public static synchronized void logEvent(String name) {
        if (apiKey != null) {
            events.add(name);
        }
    }
}
