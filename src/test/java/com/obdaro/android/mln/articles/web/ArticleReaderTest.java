/*
 * Drives the article reader end to end under Robolectric. Each test marks the user onboarded,
 * opens the reader through the shared AppHost, and then checks the pager, the HTML loaded into the
 * visible page's web view, the share intent, the font-size dialog or the paywall prompt. Pages and
 * prompts are found through the support fragment manager. Anything that finishes later is awaited
 * by pumping the main looper repeatedly with waitFor, not by a single idle.
 */
package com.obdaro.android.mln.articles.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.app.ui.article.ArticlePageFragment;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.articles.paywall.PaywallFragment;
import com.obdaro.android.mln.articles.paywall.PaywallLoginActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.uri.MlnNavUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The article reader as a reader uses it: opened on an article of the sample app, swiped, shared,
 * its text size changed, and the paywall meter of the metered Local subcategory (3 articles).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class ArticleReaderTest {

    /**
     * The same host opens the reader and, after a sign-in, is asked through settle for the
     * activity in front, so open and signIn must both use this instance.
     */
    private final AppHost host = new AppHost();

    @Before
    public void onboarded() {
        // Runs before each test, so every launch finds the onboarded flag already stored.
        Persistence.setUserHasOnboarded(MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()), true);
    }

    /** Opens the reader as a link would and waits for its articles. */
    private ViewArticleSetActivity open(MlnNavUri uri) {
        // The launch can return an activity other than the reader, so the assertion message is
        // that activity's toString, and a failure names what opened instead.
        final Activity activity = host.launch(ViewArticleSetActivity.newIntent(RuntimeEnvironment.getApplication(), uri));
        assertTrue(String.valueOf(activity), activity instanceof ViewArticleSetActivity);
        final ViewPager pager = pager(activity);
        // The reader counts as ready only once the pager has an adapter and some
        // ArticlePageFragment is both user-visible and has a view; either can still be missing
        // right after launch.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return pager.getAdapter() != null && visiblePage(activity) != null;
            }
        });
        return (ViewArticleSetActivity) activity;
    }

    private static ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.articlePager);
    }

    /**
     * Reads the guid of the article at the pager's current index from the adapter's article list.
     * The cast requires the adapter to be an ArticlePageAdapter.
     */
    private static String currentGuid(Activity activity) {
        final ViewPager pager = pager(activity);
        return ((ArticlePageAdapter) pager.getAdapter()).getArticles().get(pager.getCurrentItem()).getGuid();
    }

    /**
     * Advances by one page without a bounds check; ViewPager clamps an index past the end, so a
     * swipe on the last page leaves the page unchanged. The idle then runs the work posted by the
     * page change before the caller checks anything.
     */
    private static void swipe(Activity activity) {
        final ViewPager pager = pager(activity);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle();
    }

    /**
     * The pager keeps neighbouring pages alive, so several ArticlePageFragments can sit in the
     * manager at once. Only the one whose user-visible hint is set and whose view exists counts,
     * and null is returned when none qualifies.
     */
    private static ArticlePageFragment visiblePage(Activity activity) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ArticlePageFragment && fragment.getUserVisibleHint() && fragment.getView() != null) {
                return (ArticlePageFragment) fragment;
            }
        }
        return null;
    }

    /** The HTML the page in view last loaded into its web view. */
    private static String shownHtml(Activity activity) {
        // Throws NullPointerException if no page is visible, because visiblePage then returns
        // null.
        final WebView webView = find(visiblePage(activity).getView(), WebView.class);
        assertNotNull(webView);
        // The shadow records only the most recent loadDataWithBaseURL call, so HTML from earlier
        // loads of the same web view cannot be seen here.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Any PaywallFragment in the manager counts, visible or not; null means no prompt has been
     * added.
     */
    private static PaywallFragment prompt(Activity activity) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PaywallFragment) {
                return (PaywallFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Searches depth first in pre-order: the view itself, then each child in index order. The
     * first match in that order wins, and null is returned when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A predicate that waitFor tests after each pass over the main looper.
     */
    private interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds; content and sign-in answer off the main thread. */
    private static void waitFor(Condition condition) {
        // Uses a wall-clock deadline of 20 seconds. Each pass idles the looper, tests the
        // condition and sleeps 20 ms, so the condition is tested at most about 1000 times before
        // the AssertionError.
        final long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.holds()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop then carries on until the condition holds
                // or the deadline passes.
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("Timed out");
    }

    /**
     * Runs every task queued on the main looper that is due now, without advancing the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensOnTheRequestedArticleSwipesToTheNextAndSharesIt() {
        // The third part of the URI picks the starting article, so the pager opens at top-2
        // instead of its first item.
        final ViewArticleSetActivity reader = open(new MlnNavUri("1", "11", "top-2"));
        assertEquals("top-2", currentGuid(reader));
        // The page embeds the article as JSON in its HTML, so the guid appears as a quoted key and
        // value.
        assertTrue(shownHtml(reader).contains("\"guid\":\"top-2\""));

        swipe(reader);
        assertEquals("top-3", currentGuid(reader));
        assertTrue(shownHtml(reader).contains("\"guid\":\"top-3\""));
        // Top Stories is not metered
        assertNull(prompt(reader));

        // Sharing goes through a chooser whose EXTRA_INTENT carries the real send intent. Its text
        // must hold the link of the article now in view, top-3, not of top-2, the one first
        // opened.
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        final Intent chooser = shadowOf(reader).getNextStartedActivity();
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://news.example/stories/top-3"));

        // without an article to open the reader closes at once
        final Activity none = Robolectric.buildActivity(ViewArticleSetActivity.class,
                new Intent(reader, ViewArticleSetActivity.class)).setup().get();
        // setup runs the activity from create through resume, so isFinishing being true means
        // finish was called somewhere in that sequence.
        assertTrue(none.isFinishing());
    }

    @Test
    public void fontSizeChangeReachesThePageAndIsSaved() {
        final ViewArticleSetActivity reader = open(new MlnNavUri("1", "11", "top-1"));
        // Robolectric starts each test with empty preferences, so 0 here is the index the reader
        // uses when none is stored.
        assertTrue(shownHtml(reader).contains("\"currentFontIndex\":0"));

        reader.onOptionsItemSelected(new RoboMenuItem(R.id.changeFontSize));
        idle();
        // The font dialog is a DialogFragment added under the tag "dialog". The idle above lets
        // that transaction run, so findFragmentByTag can see it.
        final DialogFragment dialog = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("dialog");
        final SeekBar seeker = (SeekBar) dialog.getDialog().findViewById(R.id.sizeSeeker);
        // Setting progress fires the seek bar's listener. The checks below expect this single
        // change both to store index 3 and to reach the page HTML, and the idle lets the page
        // reload first.
        seeker.setProgress(3);
        idle();

        assertEquals(3, Persistence.getArticleFontSizeIndex(MobileLocalNews.getSharedPreferences(reader)));
        assertTrue(shownHtml(reader).contains("\"currentFontIndex\":3"));
    }

    @Test
    public void meterShowsThePromptAfterItsAllowance() {
        // Opening the metered subcategory shows its first article, so the two swipes that follow
        // bring the count to three.
        final ViewArticleSetActivity reader = open(new MlnNavUri("1", "12"));
        swipe(reader);
        swipe(reader);
        // three articles read: the allowance
        assertNull(prompt(reader));

        swipe(reader);
        // A fourth article goes past the allowance of three. The prompt must then appear with its
        // meter title and a visible assist view.
        assertNotNull(prompt(reader));
        final View dialog = reader.findViewById(R.id.paywallDialog);
        assertEquals("You have read your free stories", ((TextView) dialog.findViewById(R.id.paywall_meter_title)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.paywall_assist).getVisibility());
        // the denied article is not counted
        assertEquals(3, MLNSession.getExistingInstance(reader).getPaywall().getStatus().getMeterStatus().getCount());
    }

    /**
     * The paywall action must start PaywallLoginActivity, which is checked through settle before
     * the fields are filled. The result of the login click arrives later, so each caller waits for
     * it in its own way.
     */
    private PaywallLoginActivity signIn(Activity reader, String user, String password) {
        reader.findViewById(R.id.paywall_action).performClick();
        final Activity login = host.settle();
        assertTrue(String.valueOf(login), login instanceof PaywallLoginActivity);
        ((EditText) login.findViewById(R.id.paywall_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.paywall_login_password)).setText(password);
        login.findViewById(R.id.paywall_login_button).performClick();
        return (PaywallLoginActivity) login;
    }

    @Test
    public void debugLoginPassLetsTheReaderGoOnAndFailShowsTheError() {
        // Written before the reader opens, so the paywall finds the DEBUG override when it starts.
        // With it, the "fail" credentials are refused and the "pass" credentials are accepted, as
        // the two sign-ins below show.
        MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREFS_TESTER_PAYWALL_OVERRIDE", "DEBUG").commit();
        final ViewArticleSetActivity reader = open(new MlnNavUri("1", "12"));
        swipe(reader);
        swipe(reader);
        swipe(reader);
        assertNotNull(prompt(reader));

        final PaywallLoginActivity failed = signIn(reader, "fail", "fail");
        // The error dialog appears only after the sign-in answer comes back, so the test polls for
        // Robolectric's latest alert dialog instead of idling once.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        final AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("That account can't read subscriber stories.", shadowOf(error).getMessage().toString());
        // Confirming the error must finish the login screen and bring the reader back to the front
        // with the prompt still in place.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(failed.isFinishing());
        assertEquals(reader, host.settle());
        assertNotNull(prompt(reader));

        // A second attempt from the same prompt. A successful sign-in finishes the login activity,
        // and that is the condition the test polls.
        final PaywallLoginActivity passed = signIn(reader, "pass", "pass");
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return passed.isFinishing();
            }
        });
        assertEquals(reader, host.settle());
        // This extra idle lets the reader handle its return to the front before the test checks
        // that the prompt is gone and that the user is authorized.
        idle();
        assertNull(prompt(reader));
        assertTrue(MLNSession.getExistingInstance(reader).getPaywall().isActiveUserAuthorized());
        assertFalse(reader.isFinishing());
    }
}
