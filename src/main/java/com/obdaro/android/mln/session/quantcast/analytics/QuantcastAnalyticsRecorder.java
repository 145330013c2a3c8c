/*
 * Passes activity start and stop to the Quantcast client with the configured API key, and logs the
 * navigation string of events that implement QuantcastEvent. Every other callback is inherited as
 * a no-op.
 */
package com.obdaro.android.mln.session.quantcast.analytics;

import android.app.Activity;

import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.quantcast.measurement.service.QuantcastClient;

/**
 * Measures the app's foreground time and navigation with Quantcast.
 */
public class QuantcastAnalyticsRecorder extends BaseEventRecorder {
    private final String apiKey;

    public QuantcastAnalyticsRecorder(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        QuantcastClient.activityStart(activity, apiKey, null, null);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stop takes no activity or key; it only ends what the starts above began.
        QuantcastClient.activityStop();
    }

    @Override
    public void onEvent(Event event) {
        if (event instanceof QuantcastEvent) {
            QuantcastClient.logEvent(((QuantcastEvent) event).getNavigationContextString());
        }
    }
}
