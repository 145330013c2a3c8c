/*
 * Creates one Google Analytics tracker on the first attach or session start. Each event is then
 * sent as a screen view, an event hit or both, depending on which of the two interfaces it
 * implements. startSession marks its screen view as the start of a new session. Events that arrive
 * before any attach or start are dropped, since there is no tracker to send them through.
 */
package com.obdaro.android.mln.session.google.analytics;

import android.content.Context;

import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Optional;

/**
 * Reports screens and events to one Google Analytics property. The admin property takes the admin
 * screen names where an event has one.
 */
public class GoogleAnalyticsRecorder extends BaseEventRecorder {
    private final String trackingId;
    private final boolean isAdmin;
    /**
     * Null until attach runs; after that it stays the same instance.
     */
    private Tracker tracker;

    public GoogleAnalyticsRecorder(String trackingId, boolean isAdmin) {
        this.trackingId = trackingId;
        this.isAdmin = isAdmin;
    }

    @Override
    public void attach(Context context, String platformFramework, String frameworkVersion) {
        // The guard makes attach idempotent: a later call with another app name or version leaves
        // the tracker as it was.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(trackingId);
            tracker.setAppName(platformFramework);
            tracker.setAppVersion(frameworkVersion);
        }
    }

    @Override
    public void startSession(Context context, String platformFramework, String frameworkVersion, ReadableSessionInfo sessionInfo) {
        attach(context, platformFramework, frameworkVersion);
        // attach ensures the tracker exists. This hit carries only the new-session flag and uses
        // whatever screen name the tracker last held.
        tracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
    }

    @Override
    public void onEvent(Event event) {
        if (tracker == null) {
            return;
        }
        if (event instanceof GoogleAnalyticsScreen) {
            final GoogleAnalyticsScreen screen = (GoogleAnalyticsScreen) event;
            final Optional<String> adminName = screen.getScreenNameForAdmin();
            // The screen name stays on the tracker for later hits. The admin name replaces it only
            // for the admin property, and only when the event supplies one.
            tracker.setScreenName(isAdmin && adminName.isPresent() ? adminName.get() : screen.getScreenName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // Not an else-if: an event implementing both interfaces sends a screen view and then an
        // event hit.
        if (event instanceof GoogleAnalyticsEvent) {
            final GoogleAnalyticsEvent gaEvent = (GoogleAnalyticsEvent) event;
            final HitBuilders.EventBuilder hit = new HitBuilders.EventBuilder()
                    .setCategory(gaEvent.getEventCategory())
                    .setAction(gaEvent.getEventAction())
                    .setLabel(gaEvent.getEventLabel());
            if (gaEvent.getEventValue().isPresent()) {
                hit.setValue(gaEvent.getEventValue().get());
            }
            tracker.send(hit.build());
        }
    }
}
