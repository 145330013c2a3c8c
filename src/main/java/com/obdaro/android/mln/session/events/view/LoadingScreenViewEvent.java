/*
 * View event for the loading screen. Its fixed title "Loading Screen" serves as both the screen
 * name and the navigation context, and it supplies no admin screen name. Unlike the content views,
 * it supplies no Adobe state or context data.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.google.common.base.Optional;

public class LoadingScreenViewEvent extends ViewEvent implements GoogleAnalyticsScreen, QuantcastEvent {
    private static final String TITLE = "Loading Screen";

    public LoadingScreenViewEvent(long timestamp) {
        super(timestamp, TITLE);
    }

    @Override
    public String getScreenName() {
        return getScreenTitle();
    }

    @Override
    public String getNavigationContextString() {
        return getScreenTitle();
    }

    @Override
    public Optional<String> getScreenNameForAdmin() {
        return Optional.absent();
    }

}
