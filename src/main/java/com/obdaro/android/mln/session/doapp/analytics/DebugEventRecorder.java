/*
 * Keeps a debug log of a session. Activity pauses and resumes, analytics screens and events, and
 * internal activity events each become a timestamped entry, a Sentry breadcrumb and a log line.
 * Screens, events and internal events also raise a count for their key. startSession and
 * endSession add marker entries. When sendToGist is set, endSession packs the entries and the
 * three count maps, each sorted by count, into a JSON summary, posts it as a gist and opens an
 * email share intent with the returned link.
 */
package com.obdaro.android.mln.session.doapp.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.GistUtils;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.internal.InternalActivityEvent;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.sentry.SentryManager;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.time.Clock;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.gson.annotations.Expose;

import io.sentry.event.Breadcrumb;
import io.sentry.event.BreadcrumbBuilder;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

public class DebugEventRecorder extends BaseEventRecorder {

    public static final String EVENT_TYPE_SCREEN = "screen";
    public static final String EVENT_TYPE_EVENT = "event";
    public static final String EVENT_TYPE_INTERNAL_ACTIVITY = "internalActivity";
    public static final String EVENT_TYPE_ACTIVITY_RESUME = "onActivityResumed";
    public static final String EVENT_TYPE_ACTIVITY_PAUSE = "onActivityPaused";

    /**
     * Formats each entry's time to the millisecond, with the time-zone offset.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern("YYYY-MM-dd HH:mm:ss.SSS Z");
    /**
     * Decides whether endSession posts anything; when false, endSession only logs.
     */
    private final boolean sendToGist;
    /**
     * Entries in arrival order; no shown code removes them, so the list grows for the recorder's
     * lifetime.
     */
    private List<EventEntry> entries = Lists.newArrayList();
    /**
     * Keyed by "Category=<c>,Action=<a>"; screenCounts uses the screen name, and debugCounts joins
     * the class name and the action.
     */
    private Map<String, Integer> eventCounts = Maps.newHashMap();
    private Map<String, Integer> screenCounts = Maps.newHashMap();
    private Map<String, Integer> debugCounts = Maps.newHashMap();
    /**
     * Holds the pending gist post so that a later endSession can cancel it before starting
     * another.
     */
    private Subscription endSessionSubscription;
    private Clock clock;

    public DebugEventRecorder(Clock clock) {
        this.clock = clock;
        sendToGist = false;
    }

    private void addEntry(String type, String value) {
        // Reads the injected Clock once per entry, so entry times follow that clock, while
        // breadcrumbs use the device time from new Date().
        entries.add(new EventEntry(FORMATTER.print(clock.now()), type, value));
    }

    /**
     * Adds a log line and an entry, but no breadcrumb and no count.
     */
    public void onCrash() {
        Timber.d("%s: %s", EVENT_TYPE_EVENT, "Application Crashed");
        addEntry(EVENT_TYPE_EVENT, "Application Crashed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Timber.d(" %s: %s", EVENT_TYPE_ACTIVITY_PAUSE, activity.getClass());

        // Navigation-type breadcrumb at DEBUG level, stamped with the device's current time.
        SentryManager.addBreadcrumb(
                new BreadcrumbBuilder()
                        .setLevel(Breadcrumb.Level.DEBUG)
                        .setMessage(activity.getClass() + " paused")
                        .setCategory("Activity Paused")
                        .setType(Breadcrumb.Type.NAVIGATION)
                        .setTimestamp(new Date())
                        .build());

        // Stores only the simple class name, while the log and the breadcrumb use the full class
        // description.
        addEntry(EVENT_TYPE_ACTIVITY_PAUSE, activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Timber.d("%s: %s", EVENT_TYPE_ACTIVITY_RESUME, activity.getClass());

        SentryManager.addBreadcrumb(
                new BreadcrumbBuilder()
                        .setLevel(Breadcrumb.Level.DEBUG)
                        .setMessage(activity.getClass() + " resumed")
                        .setCategory("Activity Resumed")
                        .setType(Breadcrumb.Type.NAVIGATION)
                        .setTimestamp(new Date())
                        .build());

        addEntry(EVENT_TYPE_ACTIVITY_RESUME, activity.getClass().getSimpleName());
    }

    @Override
    public void onEvent(Event event) {
        // The three checks are independent, so an event implementing several types is recorded
        // once per type.
        if (event instanceof GoogleAnalyticsEvent) {
            GoogleAnalyticsEvent analyticsEvent = (GoogleAnalyticsEvent) event;
            recordEvent(analyticsEvent.getEventCategory(),
                    analyticsEvent.getEventAction(),
                    analyticsEvent.getEventLabel(),
                    analyticsEvent.getEventValue());
        }
        if (event instanceof GoogleAnalyticsScreen) {
            String screen = ((GoogleAnalyticsScreen) event).getScreenName();
            recordScreenChange(screen);
        }
        if (event instanceof InternalActivityEvent) {
            InternalActivityEvent internalEvent = (InternalActivityEvent) event;
            recordDebug(internalEvent.className,internalEvent.action);
        }
    }

    private void recordScreenChange(String screen) {
        Timber.d("onScreenChange: " + screen);

        SentryManager.addBreadcrumb(
                new BreadcrumbBuilder()
                        .setLevel(Breadcrumb.Level.DEBUG)
                        .setMessage("Moved to screen: " + screen)
                        .setCategory("ScreenChange")
                        .setType(Breadcrumb.Type.NAVIGATION)
                        .setTimestamp(new Date())
                        .build());

        addEntry(EVENT_TYPE_SCREEN, screen);

        // The first sighting stores 1 and each later one adds 1; three visits to Home leave Home
        // mapped to 3.
        Integer count = screenCounts.get(screen);
        if(count == null){
            count = 1;
        }else{
            count+=1;
        }
        screenCounts.put(screen, count);
    }

    private void recordEvent(final String category,
                             final String action,
                             final String label,
                             final Optional<Long> value
    ) {
        // An absent value prints as null through orNull.
        Timber.d("onEvent: Category=%s, Action=%s, Label=%s, Value=%s",
                category, action, label, value.orNull());

        SentryManager.addBreadcrumb(
                new BreadcrumbBuilder()
                        .setLevel(Breadcrumb.Level.DEBUG)
                        .setMessage(action + " for " +
                                "Category:" + category + ": " +
                                "Label:" + label + ": " +
                                "Value:" + String.valueOf(value.orNull())
                        )
                        .setCategory(action)
                        .setType(Breadcrumb.Type.USER)
                        .setTimestamp(new Date())
                        .build());

        addEntry(EVENT_TYPE_EVENT, "Category=" + category +
                ",Action=" + action +
                ",Label=" + label +
                ",value=" + String.valueOf(value.orNull()));

        // Label and value are left out of the key, so Category=video,Action=play with labels a and
        // b counts as one key with a count of 2.
        Integer count = eventCounts.get("Category=" + category +
                ",Action=" + action);
        if (count ==null){
            count = 1;
        }else{
            count+=1;
        }
        eventCounts.put("Category=" + category +
                ",Action=" + action,count);
    }

    private void recordDebug(String className, String action){
        // Locale.US keeps the formatting independent of the device locale.
        String output = String.format(Locale.US,"className=%s action=%s", className, action);
        Timber.v("internalActivity: %s", output);
        Timber.v("internalActivity: " + output);

        SentryManager.addBreadcrumb(
                new BreadcrumbBuilder()
                        .setLevel(Breadcrumb.Level.DEBUG)
                        .setMessage(action + " from " + className)
                        .setCategory("InternalActivity")
                        .setType(Breadcrumb.Type.NAVIGATION)
                        .setTimestamp(new Date())
                        .build());

        addEntry(EVENT_TYPE_INTERNAL_ACTIVITY, output);

        // Joins the two strings with no separator, so MainActivity and onCreate give the key
        // MainActivityonCreate.
        String key = className + action;
        Integer count = debugCounts.get(key);
        if(count == null){
            count = 1;
        }else{
            count+=1;
        }
        debugCounts.put(key, count);
    }

    @Override
    public void endSession(final Context context, ReadableSessionInfo sessionInfo) {
        // With sendToGist false, no summary is built and no subscription is touched.
        if(!sendToGist) {
            Timber.d("Session ended but not submitting analytics to gist");
            return;
        }

        // Cancelling the earlier subscription stops its callbacks, so a late reply from an older
        // post opens no email.
        if (endSessionSubscription != null) {
            endSessionSubscription.unsubscribe();
        }
        Timber.d("endSession %s",sessionInfo.getSessionId());
        addEntry("sessionEnd","Session " + sessionInfo.getSessionId() + " @"+Long.toString(clock.timestamp()));
        final String sessionID = sessionInfo.getSessionId();
        Summary summary = new Summary();
        // The summary holds the live entries list itself, not a copy.
        summary.events = entries;
        // Sorts keys by count, highest first, then by key name; counts {a=2, b=5, c=2} give b, a,
        // c. Without the name tie-break, the TreeMap would treat keys with equal counts as one key
        // and drop all but one. The comparator looks each key up in eventCounts, so only keys from
        // that map may go in, and putAll below keeps to that.
        Ordering<String> eventOrder = Ordering.natural().reverse().onResultOf(Functions.forMap(eventCounts)).compound(Ordering.natural());
        summary.eventSummary = new TreeMap<>(eventOrder);
        summary.eventSummary.putAll(eventCounts);

        Ordering<String> screenOrder = Ordering.natural().reverse().onResultOf(Functions.forMap(screenCounts)).compound(Ordering.natural());
        summary.screenSummary = new TreeMap<>(screenOrder);
        summary.screenSummary.putAll(screenCounts);

        Ordering<String> debugOrder = Ordering.natural().reverse().onResultOf(Functions.forMap(debugCounts)).compound(Ordering.natural());
        summary.internalSummary = new TreeMap<>(debugOrder);
        summary.internalSummary.putAll(debugCounts);


        // Posts the JSON summary titled with the session id. Success hands the gist URL to the
        // email step, and failure is only logged.
        endSessionSubscription =
                GistUtils.postGist("Session " + sessionID,
                        sessionID + ".json",
                        DataUtils.gson().toJson(summary))
                        .subscribe(new Action1<String>() {
                            @Override
                            public void call(final String url) {
                                emailPostedSessionGist(context, sessionID, url);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(final Throwable throwable) {
                                Timber.e(throwable, "Failed to post MLNSession gist");
                            }
                        });
    }

    private void emailPostedSessionGist(final Context context, final String sessionID, final String url) {
        // Builds a plain-text send intent whose body carries the app id, the version name prefixed
        // with v, the build number, the phone model and the gist URL.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Gist for Session " + sessionID);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"debug.one@team.example", "debug.two@team.example"});
        emailIntent.putExtra(
                android.content.Intent.EXTRA_TEXT,
                String.format(
                        "AppId: %s, Version: %s, Build #%s, Phone: %s\n\nGist URL: %s",
                        MobileLocalNews.getAppId(),
                        "v" + BuildConfig.VERSION_NAME,
                        BuildConfig.VERSION_CODE,
                        MobileLocalNews.getPhoneModel(),
                        url));
        context.startActivity(emailIntent);
    }

    @Override
    public void startSession(final Context context, final String platformFramework, final String frameworkVersion, final ReadableSessionInfo currentSession) {
        // Runs the base behaviour first, then records a sessionStart entry stamped with the raw
        // clock timestamp.
        super.startSession(context, platformFramework, frameworkVersion, currentSession);
        Timber.d("startSession for %s - %s : start session %s at %s", platformFramework, frameworkVersion, currentSession.getSessionId(), currentSession.getStartDate());

        addEntry("sessionStart","Session " + currentSession.getSessionId() + " @"+Long.toString(clock.timestamp()));
    }

    public Iterable<EventEntry> getEntries() {
        // Returns a snapshot copy, so later entries do not appear in it and callers cannot change
        // the internal list.
        return ImmutableList.copyOf(entries);
    }

    /**
     * Inner, non-static class, so each entry holds a reference to its recorder; time is the
     * formatted string, not a number.
     */
    public class EventEntry {
        public String time;
        public String type;
        public String data;

        public EventEntry(String time, String type, String data) {
            this.time = time;
            this.type = type;
            this.data = data;
        }
    }

    private class Summary {
        @Expose
        List<EventEntry> events;

        @Expose
        Map<String, Integer> eventSummary;

        @Expose
        Map<String, Integer> screenSummary;

        @Expose
        Map<String, Integer> internalSummary;

    }
}
