/*
 * Forwards app events to Adobe Analytics. attach and startSession both configure the SDK with the
 * application context and rebuild a base context-data map, which every later tracking call sends.
 * Activity resume and pause start and pause lifecycle collection, and onEvent turns action and
 * state events into trackAction and trackState calls.
 */
package com.obdaro.android.mln.session.adobe.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;

public class AdobeAnalyticsRecorder extends BaseEventRecorder {
    /**
     * Empty until setup runs, so a resume before attach or startSession sends no base data.
     */
    private Map<String, Object> baseContextData = ImmutableMap.of();

    @Override
    public void attach(final Context context, final String platformFramework, final String frameworkVersion) {
        setup(context, false);
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        super.onActivityPaused(activity);
        Config.pauseCollectingLifecycleData();
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        super.onActivityResumed(activity);
        Config.collectLifecycleData(activity, baseContextData);
    }

    @Override
    public void onEvent(final Event event) {
        if (event instanceof AdobeAction) {
            final AdobeAction action = (AdobeAction) event;
            // The two checks are independent, so an event implementing both types is tracked once
            // as an action and once as a state.
            Analytics.trackAction(action.getActionName(), action.getContextData(baseContextData));
        }
        if (event instanceof AdobeState) {
            final AdobeState state = (AdobeState) event;
            Analytics.trackState(state.getStateName(), state.getContextData(baseContextData));
        }
    }

    private void setup(final Context context, final boolean setKV) {
        Config.setContext(context.getApplicationContext());

        // Lowercases and strips spaces, so the market value becomes gpapermobilebcstcnr.
        final String marketName = "CNR".toLowerCase(Locale.US).replace(" ", "");
        baseContextData = ImmutableMap.<String, Object>builder()
                .put("gnt.ProductName", "bcstnewsandroidphone")
                .put("gnt.MarketName", "gpapermobilebcst" + marketName)
                .build();
    }

    @Override
    public void startSession(final Context context, final String platformFramework, final String frameworkVersion, final ReadableSessionInfo sessionInfo) {
        setup(context, true);
    }
}
