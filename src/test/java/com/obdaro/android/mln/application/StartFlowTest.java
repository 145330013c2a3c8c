/*
 * Launches the app through RouterActivity with AppHost and checks its first steps: the home stream
 * after loading finishes, an expired session that goes through the loader and relaunches the
 * screen, and the review prompt on the tenth open. The session test fixes the Joda clock, and
 * resetClock returns it to system time after each test so later tests are not affected. texts
 * gathers every TextView's text under a view, depth first.
 */
package com.obdaro.android.mln.application;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.frontpage.MarketReviewFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.uri.MlnNavUri;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class StartFlowTest {

    /**
     * Each test gets its own host for launching and returning to activities.
     */
    private final AppHost host = new AppHost();

    @Before
    public void onboarded() {
        // Onboarding shows over the first screen; these tests are about the screens under it.
        Persistence.setUserHasOnboarded(MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()), true);
    }

    @After
    public void resetClock() {
        // Without this, a clock fixed by one test would carry into the next.
        DateTimeUtils.setCurrentMillisSystem();
    }

    private Activity launch() {
        return host.launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), RouterActivity.class));
    }

    /**
     * A TextView counts once, and its own children are not searched; a ViewGroup's children are
     * searched in index order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    @Config(qualifiers = "h1200dp") // tall enough for every tile under the front page ad
    public void launchLoadsTheAppAndShowsItsCategories() {
        // The launch goes through the router, which leaves the home screen in front.
        Activity home = launch();
        assertTrue(home instanceof HomeScreenActivity);
        // Loading is already complete when launch returns, so the stream can be read without
        // waiting.
        assertTrue(MobileLocalNews.isLoadingComplete());
        List<String> shown = texts(home.findViewById(R.id.home_stream));
        // The collected texts are the failure message, so a miss shows what was on screen.
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("News", "Watch & Listen", "Weather & Traffic")));
    }

    @Test
    public void anExpiredSessionSendsTheScreenThroughTheLoader() {
        // The screen is opened directly for a category, bypassing the router.
        Activity local = host.launch(ViewCategoryActivity.newIntent(RuntimeEnvironment.getApplication(), new MlnNavUri("1", "12")));
        // The session is kept so the test can check later that a new one replaced it.
        MLNSession first = MLNSession.getExistingInstance(local);
        // The tester's short timeout is 5 s; the user is away for six.
        MobileLocalNews.getSharedPreferences(local).edit().putBoolean("PREFS_TESTER_SHORT_SESSION_TIMEOUT", true).commit();
        // The lambda runs while the app is away and fixes the clock 6 s ahead, past the 5 s short
        // timeout, so the session expires before the screen returns.
        Activity back = host.leaveAndReturn(() -> DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + 6_000));
        // The loader hands the screen back its result, and the screen relaunches itself.
        assertTrue(String.valueOf(back), back instanceof ViewCategoryActivity);
        assertNotSame(local, back);
        // The relaunched screen keeps the URI it was first opened with.
        assertEquals("mln://nav/1/12", ((ViewCategoryActivity) back).getInitialUri().asStringUrl());
        // A different session instance shows the expired one was replaced.
        assertNotSame(first, MLNSession.getExistingInstance(back));
    }

    @Test
    public void theReviewPromptShowsOnTheTenthOpenOnly() {
        android.content.SharedPreferences preferences = MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication());
        // The loop runs for open = 1 to 9, counting nine opens, so the launch below is the tenth.
        for (int open = 1; open < 10; open++) {
            Persistence.incrementAppOpenCount(preferences);
        }
        Activity home = launch();
        // The prompt is looked up as the fragment tagged "dialog" in the framework fragment
        // manager.
        assertNotNull(home.getFragmentManager().findFragmentByTag("dialog"));
        assertTrue(home.getFragmentManager().findFragmentByTag("dialog") instanceof MarketReviewFragment);
        // A second home screen, built directly after the tenth open, shows no prompt.
        Activity again = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        assertNull(again.getFragmentManager().findFragmentByTag("dialog"));
    }
}
