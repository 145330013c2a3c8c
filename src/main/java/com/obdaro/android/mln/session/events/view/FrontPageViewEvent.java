/*
 * View event for the front page that uses fixed strings in every output. The screen name and
 * navigation context are "Front Page Screen", the state name is "Front Page", and no admin screen
 * name is given.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.adobe.analytics.AdobeState;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class FrontPageViewEvent extends ViewEvent implements GoogleAnalyticsScreen, AdobeState, QuantcastEvent {

    private static final String TITLE = "Front Page Screen";

    public FrontPageViewEvent(long timestamp) {
        super(timestamp, TITLE);
    }

    @Override
    public Map<String, Object> getContextData(Map<String, Object> currentContext) {
        // Returns a new immutable map with every entry of currentContext plus a content type of
        // "Front Page". The build fails if currentContext already has that key.
        return new ImmutableMap.Builder<String, Object>()
                .putAll(currentContext)
                .put("gnt.ContentType", "Front Page")
                .build();
    }

    @Override
    public String getScreenName() {
        return TITLE;
    }

    @Override
    public String getStateName() {
        return "Front Page";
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
