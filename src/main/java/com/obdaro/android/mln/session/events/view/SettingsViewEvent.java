/*
 * View event for the settings screen. The fixed title "Settings Screen" is reused everywhere: as
 * the screen name, the navigation context, the Adobe state name and the content type in the
 * context data.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.adobe.analytics.AdobeState;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class SettingsViewEvent extends ViewEvent implements GoogleAnalyticsScreen, AdobeState,
        QuantcastEvent {

    private static final String TITLE = "Settings Screen";


    public SettingsViewEvent(long timestamp) {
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
    public Map<String, Object> getContextData(Map<String, Object> currentContext) {
        // Adds only the content type to a copy of currentContext. The builder rejects duplicate
        // keys, so the caller's map must not already hold gnt.ContentType.
        return new ImmutableMap.Builder<String, Object>()
                .putAll(currentContext)
                .put("gnt.ContentType", TITLE)
                .build();
    }

    @Override
    public Optional<String> getScreenNameForAdmin() {
        // No admin name exists for this screen.
        return Optional.absent();
    }


    @Override
    public String getStateName() {
        return TITLE;
    }

}
