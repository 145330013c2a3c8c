/*
 * Exercises the tester tools: logging in with a tester account and switching the app id, a
 * rejected password, the proxy settings in advanced settings, and the debug screen. Each test
 * starts as an onboarded user. The login tests fill the e-mail and password fields, click the
 * button, then poll with waitUntil, which idles the main looper every 20 ms for up to 20 seconds
 * while the request runs. The proxy test starts a second content server, points the saved proxy
 * preferences at its port and builds a fresh MobileLocalNews so that the network service reads
 * them. The server is closed in finally.
 */
package com.obdaro.android.mln.tester;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.app.activity.TesterLoginActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.debug.DebugActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.network.OkNetwork;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tester tools as a tester uses them: the tester login (its account on the app list stand-in:
 * tess@news.example may open both sample apps), the tester settings' proxy and the debug screen.
 * It waits outside the build (pending-tests/) until the Application compiles and the test helpers
 * StandInApp and AppHost are in src/test/java; then it moves to src/test/java.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class TesterToolsTest {

    /**
     * JUnit creates a new instance for each test, so a host is never shared between tests.
     */
    private final AppHost host = new AppHost();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void onboarded() {
        Persistence.setUserHasOnboarded(MobileLocalNews.getSharedPreferences(app), true);
    }

    @Test
    public void aKnownAccountListsItsAppsAndSwitchingReloadsTheAppWithTheNewId() {
        host.launch(new Intent(Intent.ACTION_MAIN).setClass(app, RouterActivity.class));
        // Before any switch the app id is the one the first row later marks as the current app.
        assertEquals("YOUR_APP_ID", MobileLocalNews.getAppId());

        Activity login = host.launch(TesterLoginActivity.newIntent(app));
        logIn(login, "tess@news.example", "test-all-the-things");
        // The list fills only once the login request answers, so the wait polls its count.
        final ListView apps = login.findViewById(R.id.tester_login_apps);
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return apps.getCount() > 0;
            }
        });
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < apps.getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view; text1 holds the app
            // name and text2 its id.
            View row = apps.getAdapter().getView(i, null, apps);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " / "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        assertEquals(Arrays.asList("Sample News / YOUR_APP_ID (current app)", "Riverside Daily / RIVERSIDE_APP_ID"), rows);

        // Clicks position 1, the other app; performItemClick needs the row view, its position and
        // its id to reach the list's item listener.
        apps.performItemClick(apps.getAdapter().getView(1, null, apps), 1, apps.getItemIdAtPosition(1));
        // Lets the reload run; the top activity should then be a home screen for the new app.
        Activity home = host.settle();

        assertTrue(String.valueOf(home), home instanceof HomeScreenActivity);
        assertEquals("RIVERSIDE_APP_ID", MobileLocalNews.getAppId());
        // The new id is both live and saved; orNull gives null if nothing was saved, which would
        // fail here.
        assertEquals("RIVERSIDE_APP_ID", MobileLocalNews.getInstance(app).getSavedAppId().orNull());
        assertEquals("Riverside Daily", ((Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString());
        // The home screen shows the new app's two categories and its weather tile (it has no ads).
        assertEquals(3, ((RecyclerView) home.findViewById(R.id.home_stream)).getAdapter().getItemCount());
        List<String> categories = new ArrayList<>();
        for (Category category : MobileLocalNews.getContentRetriever().getCategories()) {
            categories.add(category.getName());
        }
        assertEquals(Arrays.asList("Riverside News", "River Weather"), categories);
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndSwitchesNothing() {
        Activity login = host.launch(TesterLoginActivity.newIntent(app));
        // A password the server rejects; the error text below must mention HTTP 401.
        logIn(login, "tess@news.example", "test-some-of-the-things");
        final TextView error = login.findViewById(R.id.tester_login_error);
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return error.getVisibility() == View.VISIBLE;
            }
        });
        String shown = error.getText().toString();
        assertTrue(shown, shown.startsWith("Login failed") && shown.contains("HTTP 401"));
        // The app list stays empty after a failed login.
        assertEquals(0, ((ListView) login.findViewById(R.id.tester_login_apps)).getCount());
        // The button is enabled again, so the tester can retry.
        assertTrue(login.findViewById(R.id.tester_login_button).isEnabled());
        // No new screen was started; the login screen stays on top.
        assertSame(login, host.settle());
        assertEquals("YOUR_APP_ID", MobileLocalNews.getAppId());
    }

    @Test
    public void theProxySettingsRouteTheAppsRequestsThroughTheGivenHostAndPort() throws Exception {
        // A second stand-in that answers a path the app's usual one doesn't know.
        ContentServer other = ContentServer.startDefault(0);
        other.route("/which-proxy", new ContentServer.Handler() {
            @Override
            public ContentServer.Response handle(ContentServer.Request request) {
                return ContentServer.Response.text(200, "text/plain", "the other one");
            }
        });
        try {
            // Built directly through Robolectric, outside the host; the setters store the proxy
            // values the restarted app reads.
            AppCompatActivity settings = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
            AdvancedSettingsFragment fragment = (AdvancedSettingsFragment) settings.getSupportFragmentManager()
                    .findFragmentById(android.R.id.content);
            ((CheckBoxPreference) fragment.findPreference(app.getString(R.string.PREFS_TESTER_ENABLE_PROXY))).setChecked(true);
            ((EditTextPreference) fragment.findPreference(app.getString(R.string.PREFS_TESTER_PROXY_HOST))).setText("localhost");
            ((EditTextPreference) fragment.findPreference(app.getString(R.string.PREFS_TESTER_PROXY_PORT)))
                    .setText(String.valueOf(other.getPort()));

            // The app reads its proxy when it starts, as a new process would.
            ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
            // A second application object is given the running app's base context through
            // attachBaseContext and then created; the request below only succeeds if this onCreate
            // picked up the proxy settings.
            MobileLocalNews restarted = new MobileLocalNews();
            // attachBaseContext is protected, so it is called through reflection.
            ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restarted, "attachBaseContext",
                    ClassParameter.from(Context.class, ((ContextWrapper) app).getBaseContext()));
            restarted.onCreate();

            // Only the second server has this path, so getting its answer shows the request went
            // through the proxy.
            String answer = MobileLocalNews.getNetworkService().getUrl("http://api.example/which-proxy")
                    .compose(OkNetwork.AS_STRING).toBlocking().single();
            assertEquals("the other one", answer);
        } finally {
            // Runs even when an assertion fails, so the server does not keep its port open.
            other.close();
        }
    }

    @Test
    public void theDebugScreenShowsTheAppIdAndSessionIdAndLeadsToTheTesterTools() {
        Activity debug = host.launch(DebugActivity.newIntent(app));

        assertTrue(String.valueOf(debug), debug instanceof DebugActivity);
        String info = ((TextView) debug.findViewById(R.id.debug_info)).getText().toString();
        assertTrue(info, info.contains("App Id: YOUR_APP_ID"));
        // The run id shown is the current session's id, on its own line after the label.
        assertTrue(info, info.contains("Run Id:\n" + MLNSession.getExistingInstance(debug).getSessionId() + "\n"));

        // Opens advanced settings; finishing it must bring the same debug activity back before the
        // login button is tried.
        debug.findViewById(R.id.debug_tester_settings).performClick();
        assertTrue(String.valueOf(host.top()), host.settle() instanceof AdvancedSettingsActivity);
        host.top().finish();
        assertSame(debug, host.settle());
        debug.findViewById(R.id.debug_tester_login).performClick();
        assertTrue(String.valueOf(host.top()), host.settle() instanceof TesterLoginActivity);
    }

    private static void logIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.tester_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.tester_login_password)).setText(password);
        // The click starts a request whose result arrives later, which is why the callers follow
        // it with waitUntil.
        login.findViewById(R.id.tester_login_button).performClick();
    }

    /** Runs the main looper while the login's request is under way in the background. */
    private static void waitUntil(BooleanSupplier condition) {
        // Fails with a message after 20 seconds without the condition holding.
        final long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it. The next sleep then throws
                // at once, so the loop keeps idling without pauses until the condition holds or
                // the deadline passes.
                Thread.currentThread().interrupt();
            }
        }
    }
}
