package com.obdaro.android.mln.session.google.analytics;

import com.google.common.base.Optional;

/**
 * A screen view as Google Analytics reports it; the admin property may group screens under another
 * name.
 */
public interface GoogleAnalyticsScreen {

    /**
     * This name is used on every property unless an admin name replaces it.
     */
    String getScreenName();

    /**
     * Absent means the admin property reports the plain screen name too.
     */
    Optional<String> getScreenNameForAdmin();
}
