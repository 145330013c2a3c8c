package com.obdaro.android.mln.session.google.analytics;

import com.google.common.base.Optional;

/**
 * An event as Google Analytics reports it.
 */
public interface GoogleAnalyticsEvent {

    /**
     * Category, action and label go into every event hit this interface sends.
     */
    String getEventCategory();

    String getEventAction();

    String getEventLabel();

    /**
     * Absent means the hit is sent without a value.
     */
    Optional<Long> getEventValue();
}
