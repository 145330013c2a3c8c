/*
 * Checks an MLNSession's counters and idle expiry, and checks that a truncated stored session file
 * does not stop a launch from reaching the home screen with a session id. Both tests launch
 * through RouterActivity as an onboarded user. The first test records events straight on the
 * session and moves the Joda clock by fixing the current time; resetClock puts back the system
 * clock after each test, so a fixed time never leaks into the next one.
 */
package com.obdaro.android.mln.session;

import android.content.Intent;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class MLNSessionTest {

    @After
    public void resetClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void countsWhatTheSessionOpensAndExpiresWhenIdle() {
        Persistence.setUserHasOnboarded(MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()), true);
        new AppHost().launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), RouterActivity.class));
        MLNSession session = MLNSession.getExistingInstance(RuntimeEnvironment.getApplication());
        MLNEventFactory events = session.getEventFactory();

        // The first category and its second subcategory; getContent blocks until the first article
        // arrives.
        Category news = Iterables.get(MobileLocalNews.getContentRetriever().getCategories(), 0);
        Subcategory local = news.getSubcategories().get(1);
        Article article = MobileLocalNews.getContentRetriever().getContent(local).toBlocking().first();
        // One category open, one subcategory view, and the same article viewed twice.
        session.recordEvent(events.createCategoryOpenEvent(news));
        session.recordEvent(events.createSubcategoryViewEvent(news, local));
        session.recordEvent(events.createArticleViewEvent(news, local, article));
        session.recordEvent(events.createArticleViewEvent(news, local, article));

        assertEquals(1, session.getCategoriesVisited());
        assertEquals(1, session.getSubcategoriesVisited());
        // Article views are counted per event, so viewing one article twice gives 2.
        assertEquals(2, session.getArticlesViewed());

        // The last event was just now; ten minutes and one second later the session has expired.
        long lastActivity = session.getEndDate().getMillis();
        // At exactly the timeout after the last activity the session is still live; expiry needs
        // more than APP_TIMEOUT_LENGTH to pass.
        DateTimeUtils.setCurrentMillisFixed(lastActivity + MLNSession.APP_TIMEOUT_LENGTH);
        assertFalse(session.isExpired(MLNSession.APP_TIMEOUT_LENGTH));
        // One second past the boundary is enough to cross it.
        DateTimeUtils.setCurrentMillisFixed(lastActivity + MLNSession.APP_TIMEOUT_LENGTH + 1_000);
        assertTrue(session.isExpired(MLNSession.APP_TIMEOUT_LENGTH));
    }

    @Test
    public void aStoredSessionCutShortByAnInterruptedWriteIsPassedOver() throws IOException {
        // The directory sits under the app's files dir; mkdirs must succeed, so it cannot exist
        // when the test starts.
        File sessions = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".sessions");
        assertTrue(sessions.mkdirs());
        // JSON cut off partway through a string, as a write stopped early would leave it.
        Files.write(new File(sessions, "session-info-interrupted").toPath(), "{\"sessionId\": \"interru".getBytes(StandardCharsets.UTF_8));
        Persistence.setUserHasOnboarded(MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()), true);

        // The launch must still end on the home screen, and the session it leaves must have an id.
        assertTrue(new AppHost().launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), RouterActivity.class))
                instanceof HomeScreenActivity);
        assertNotNull(MLNSession.getExistingInstance(RuntimeEnvironment.getApplication()).getSessionId());
    }
}
