package com.obdaro.android.mln.session.quantcast.analytics;

/**
 * An event as Quantcast logs it: where in the app's navigation it happened.
 */
public interface QuantcastEvent {

    /**
     * This string is the one thing Quantcast logs for the event.
     */
    String getNavigationContextString();
}
