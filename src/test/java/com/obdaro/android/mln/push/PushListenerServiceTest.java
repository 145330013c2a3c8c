/*
 * Tests how the push listener turns incoming message bundles into in-app alerts, stacked system
 * notifications and saved unread titles, and what tapping a notification launches. Before each
 * test the user is marked as onboarded and the app is launched through RouterActivity. A
 * subscriber on the push module's notification observable then collects each alert title, and only
 * after that is the service created, so every receive() reaches a running app that is already
 * listening. receive() idles the main looper after each delivery, so assertions can read
 * notifications, alerts and preferences right away.
 */
package com.obdaro.android.mln.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.articles.web.ViewArticleSetActivity;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.android.mln.content.data.PushType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.functions.Action1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class PushListenerServiceTest {

    /**
     * The application whose preferences, notification manager and started-activity queue the
     * assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Alert titles in emission order, so a repeated or dropped push shows up as an extra or
     * missing entry.
     */
    private final List<String> alerts = new ArrayList<>();
    private PushListenerService service;

    @Before
    public void loadTheApp() {
        Persistence.setUserHasOnboarded(MobileLocalNews.getSharedPreferences(app), true);
        new AppHost().launch(new Intent(Intent.ACTION_MAIN).setClass(app, RouterActivity.class));
        // Subscribed before the service is set up, so every receive() in a test happens after the
        // subscription exists.
        MobileLocalNews.getPushModule().getNotificationObservable().subscribe(new Action1<PushMessage>() {
            @Override
            public void call(PushMessage message) {
                alerts.add(message.getContent().getTitle());
            }
        });
        service = Robolectric.setupService(PushListenerService.class);
    }

    /**
     * Values are pasted into the JSON without escaping, so the titles and URLs passed here must
     * not contain quotes or backslashes.
     */
    private void receive(String uuid, String title, String type, String url) {
        Bundle data = new Bundle();
        data.putString(PushListenerService.DATA_CONTENT, "{\"title\": \"" + title + "\"}");
        data.putString(PushListenerService.DATA_ATTRIBUTES, "{\"uuid\": \"" + uuid + "\", \"type\": \"" + type + "\", \"url\": \"" + url + "\"}");
        service.onMessageReceived("104729385610", data);
        // Runs whatever the service posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void pushesOfATypeStackInOneNotificationWhoseTapOpensTheLatest() throws Exception {
        // Four deliveries: two distinct news pushes, p2 again with the same uuid, and one weather
        // push with an empty URL. The assertions below expect news to map to NEWS and wx to
        // WEATHER.
        receive("p1", "Bridge reopens", "news", "mln://nav/1/12/local-1");
        receive("p2", "Council votes", "news", "mln://nav/1/12/local-2");
        receive("p2", "Council votes", "news", "mln://nav/1/12/local-2");
        receive("p3", "Storm warning", "wx", "");

        // The repeated p2 raises no second alert, so there are three titles, not four.
        assertEquals(Arrays.asList("Bridge reopens", "Council votes", "Storm warning"), alerts);
        // There is one notification per type: both news pushes share NEWS's notification id, and
        // the weather push has its own.
        assertEquals(2, notifications().size());
        Notification news = notifications().getNotification(PushType.NEWS.getNotificationId());
        // number is two because the repeated p2 was counted once.
        assertEquals(2, news.number);
        assertEquals(Arrays.asList("Bridge reopens", "Council votes"), Persistence.getUnreadPushTitles(MobileLocalNews.getSharedPreferences(app), PushType.NEWS));

        // getNextStartedActivity removes one entry per call, so this loop empties the queue of the
        // launch's screens.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // The screens the app opened so far are not the push's.
        }
        // Fires the notification's PendingIntent; the idle that follows lets the launched
        // activities start.
        news.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Opening the news stack clears only the news titles; the weather title is still unread.
        assertTrue(Persistence.getUnreadPushTitles(MobileLocalNews.getSharedPreferences(app), PushType.NEWS).isEmpty());
        assertEquals(1, Persistence.getUnreadPushTitles(MobileLocalNews.getSharedPreferences(app), PushType.WEATHER).size());
        List<Intent> opened = new ArrayList<>();
        // Collects the started activities in start order until the queue is empty.
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            opened.add(intent);
        }
        // The article over its subcategory over the home screen, the article marked as opened by the push.
        assertEquals(3, opened.size());
        // Only the article screen carries a launch reason, and it is the URL of the latest push,
        // p2, not p1.
        for (Intent intent : opened) {
            String screen = intent.getComponent().getClassName();
            if (screen.equals(ViewArticleSetActivity.class.getName())) {
                assertEquals("mln://nav/1/12/local-2", RouterActivity.getLaunchReason(intent));
            } else {
                assertNull(screen, RouterActivity.getLaunchReason(intent));
            }
        }
        // The home screen is accepted either first or last of the three.
        assertTrue(opened.get(0).getComponent().getClassName().equals(HomeScreenActivity.class.getName())
                || opened.get(2).getComponent().getClassName().equals(HomeScreenActivity.class.getName()));
    }

    @Test
    public void aPushWithoutTitleOrReadableDataIsDropped() throws IOException {
        // The first push has an empty title; the second bundle has content that is not JSON and no
        // attributes at all.
        receive("p4", "", "news", "");
        Bundle data = new Bundle();
        data.putString(PushListenerService.DATA_CONTENT, "not json");
        service.onMessageReceived("104729385610", data);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, notifications().size());
        assertTrue(alerts.isEmpty());
        // No uuid is saved as handled, so neither message counted as processed.
        assertNull(Persistence.getLastHandledPushUuid(MobileLocalNews.getSharedPreferences(app)));
        // A message without attributes still has an id, the same for the same message.
        assertEquals(new PushMessage("{\"title\": \"Flood watch\"}", null).getUuid(),
                new PushMessage("{\"title\": \"Flood watch\"}", "").getUuid());
    }
}
