/*
 * Launches the app from the launcher as an onboarded user, taps through to a category and an
 * article, and checks what each analytics recorder and the error reporter received. tap() finds a
 * text on the top activity's window, clicks the list row that holds it, and settles the host.
 * waitFor() polls for up to 20 seconds, idling the main looper every 20 ms so results that
 * background work posts back can arrive. Google Analytics hits are read from each tracker, Adobe
 * hits from the log lines its library writes, and comScore and Sentry from their static state.
 */
package com.obdaro.android.mln.session;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adobe.mobile.Config;
import com.comscore.analytics.comScore;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.sentry.Sentry;
import io.sentry.event.Breadcrumb;
import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The analytics recorders and Sentry that the sample app's settings switch on, fed by a visit
 * that starts at the launcher icon.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = StandInApp.class)
public class AnalyticsTest {

    private final AppHost host = new AppHost();

    @Before
    public void launchFromTheLauncherIcon() {
        Persistence.setUserHasOnboarded(MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()), true);
        // Adobe's library then logs each hit it queues.
        Config.setDebugLogging(true);
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), RouterActivity.class));
    }

    /**
     * Fails through assertTrue once 20 seconds pass without the condition holding; the sleep gives
     * background threads time to post.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Taps the cell of a list that shows the text. */
    private void tap(String text) throws InterruptedException {
        // The decor view is captured per call, so a tap that opened a new activity is followed by
        // a search of that new screen.
        final View screen = host.top().getWindow().getDecorView();
        waitFor(() -> cell(screen, text) != null);
        // cell is searched again here instead of reusing the view found during the wait, so the
        // click goes to the view present now.
        cell(screen, text).performClick();
        // Lets the click's navigation finish before the next tap or wait.
        host.settle();
    }

    /**
     * Depth-first search for a TextView whose text matches exactly. When the match lies inside a
     * RecyclerView, the RecyclerView's direct child is returned instead; for example, a
     * RecyclerView holding a row that holds a News label yields the row, so performClick hits the
     * list item rather than the label.
     */
    private static View cell(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The instanceof check in the loop condition means a plain View ends the search without
        // visiting children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = cell(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return view instanceof RecyclerView ? ((ViewGroup) view).getChildAt(i) : found;
            }
        }
        return null;
    }

    /** A tracker's hits: a screen view as its screen name, an event as category/action/label. */
    private static List<String> gaHits(String trackingId) {
        final List<String> hits = new ArrayList<>();
        for (Map<String, String> hit : GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTracker(trackingId).getHits()) {
            // &t, &ec, &ea, &el and &cd are the Measurement Protocol keys for hit type, event
            // category, action, label and screen name. A non-event hit without &cd adds null,
            // which matches the first expected entry.
            hits.add(hit.get("&t").equals("event") ? hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el") : hit.get("&cd"));
        }
        return hits;
    }

    /** The hits Adobe's library queued, but for its own lifecycle hits. */
    private static List<String> adobeHits() {
        final List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADBMobile")) {
            // Log order is kept, so index 0 is the first hit the library queued.
            if (item.msg.contains("Request Queued") && !item.msg.contains("ADBINTERNAL")) {
                hits.add(item.msg);
            }
        }
        return hits;
    }

    @Test
    public void theRecordersGetTheLaunchACategoryAndAnArticle() throws InterruptedException {
        tap("News");
        tap("City council approves new riverside park");
        // Waits for at least ten hits on the partner tracker and four Adobe hits; asserting sooner
        // would compare short lists.
        waitFor(() -> gaHits("UA-10000002-1").size() >= 10 && adobeHits().size() >= 4);

        // Screen views and category/action/label events in order: launch, the News tap, then the
        // article tap.
        final List<String> partner = Arrays.asList(null, "Loading Screen", "Front Page Screen", "App Open/Launcher/Front Page",
                "Navigation/Category Selected/News", "News - Top Stories", "Navigation/Subcategory Selected/News - Top Stories",
                "Content/Article Set Open/News/Top Stories", "News - Top Stories - Article Screen",
                "Content/Article Viewed/City council approves new riverside park");
        assertEquals(partner, gaHits("UA-10000002-1"));
        // The admin property takes the admin screen names where a screen has one.
        final List<String> admin = new ArrayList<>(partner);
        // Indexes 5 and 8 are the subcategory and article screen views; the admin list matches the
        // partner list everywhere else.
        admin.set(5, "Article Stream Subcategory Screen");
        admin.set(8, "Article Screen");
        assertEquals(admin, gaHits("UA-10000001-1"));

        assertEquals(Arrays.asList("CNR", "1000001", "sample-news-publisher-secret"),
                Arrays.asList(comScore.getAppName(), comScore.getCustomerC2(), comScore.getPublisherSecret()));
        assertTrue(comScore.isInForeground());

        // Each fragment is checked URL-encoded (%20 for a space) and bracketed by &, so a value
        // cannot match as the prefix of a longer one.
        final List<String> adobe = adobeHits();
        assertTrue(adobe.get(0), adobe.get(0).contains("&pageName=Front%20Page&"));
        assertTrue(adobe.get(1), adobe.get(1).contains("&action=app%20open&") && adobe.get(1).contains("&Origin=Launcher&Destination=Front%20Page&"));
        assertTrue(adobe.get(2), adobe.get(2).contains("&Subsection=Top%20Stories&Section=News&") && adobe.get(2).contains("&pageName=Top%20Stories&"));
        assertTrue(adobe.get(3), adobe.get(3).contains("&pageName=City%20council%20approves%20new%20riverside%20park&"));
    }

    @Test
    public void anErrorLoggedAfterStartReachesSentryWithTheSessionsBreadcrumbs() {
        // The assertions below expect this error to arrive as the last breadcrumb, at level ERROR.
        Timber.e("The weather forecast could not be read");

        assertEquals("v4.30.0.7", Sentry.getStoredClient().getRelease());
        final List<String> crumbs = new ArrayList<>();
        for (Breadcrumb crumb : Sentry.getStoredClient().getContext().getBreadcrumbs()) {
            crumbs.add(crumb.getLevel() + " " + crumb.getMessage());
        }
        // The context keeps the crumbs of earlier sessions too; these are the ones since this launch.
        final List<String> launch = crumbs.subList(crumbs.lastIndexOf("DEBUG Moved to screen: Loading Screen"), crumbs.size());
        assertTrue(launch.toString(), launch.containsAll(Arrays.asList("DEBUG Moved to screen: Front Page Screen",
                "DEBUG Launcher for Category:App Open: Label:Front Page: Value:null")));
        assertEquals("ERROR The weather forecast could not be read", launch.get(launch.size() - 1));
    }
}
