/*
 * View event for the app-open ad screen with the fixed title "AppOpen Ad Screen". Both the screen
 * name and the navigation context return that title.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.google.common.base.Optional;

public class AppOpenAdViewEvent extends ViewEvent implements GoogleAnalyticsScreen, QuantcastEvent {

    private static final String TITLE = "AppOpen Ad Screen";

    public AppOpenAdViewEvent(long timestamp) {
        super(timestamp, TITLE);
    }

    @Override
    public String getScreenName() {
        return getScreenTitle();
    }

    @Override
    public Optional<String> getScreenNameForAdmin() {
        // Absent, so this screen has no admin name.
        return Optional.absent();
    }

    @Override
    public String getNavigationContextString() {
        return getScreenTitle();
    }
}
