/*
 * Drives the push customization screen through AppHost in Robolectric. Before each test the user
 * is marked as onboarded and RouterActivity is launched, and that home activity is the context for
 * later launch intents and the install UUID. The topic test flips a switch in the topic list. It
 * checks both the local topic manager and, by polling the network service, the registration the
 * push server reports for this install. The weather test opens the search dialog from the
 * fragment's options menu, searches for 11201 and picks the first result. A last test checks the
 * extension that reports whether a notification channel is enabled.
 */
package com.obdaro.android.mln.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.app.fragment.pushsettings.PushCustomizationFragment;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.network.OkNetwork;
import com.ixrotor.android.mln.kotlin.extensions.ExtensionsKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class PushCustomizationTest {

    private final AppHost host = new AppHost();
    private Activity home;

    @Before
    public void launch() {
        // The flag is written to the app's shared preferences before launching, so RouterActivity
        // starts with the user already onboarded.
        Persistence.setUserHasOnboarded(MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()), true);
        home = host.launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), RouterActivity.class));
    }

    /**
     * Takes the content frame's first child as the list; the cast fails if the screen's root view
     * is anything else. A RecyclerView only creates rows as children once it has been measured and
     * laid out, hence the fixed 480 by 2000 pass here.
     */
    private static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** The row of the list whose title is the given name. */
    private static View row(RecyclerView list, String name) {
        // Only rows attached as children are searched, so a row lying below the 2000 px laid-out
        // height is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            // Children without a title view are skipped, and contentEquals compares against the
            // CharSequence directly, so styled titles match as well.
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + name);
    }

    @Test
    public void theTopicListTogglesATopicsSubscription() throws InterruptedException {
        // The manager comes from the app's push module, so the test reads the same state the
        // screen changes. topic-top must start unsubscribed for the first click to mean anything.
        PushManager pushManager = MobileLocalNews.getPushModule().getPushManager();
        assertFalse(pushManager.topicManager.isSubscribed("topic-top"));
        Activity screen = host.launch(PushCustomizationActivity.getLaunchIntent(home, PushCustomizationActivity.PushType.TOPIC));

        SwitchCompat topStories = row(list(screen), "Top Stories").findViewById(R.id.topic_switch);
        // The first click must subscribe topic-top alone, leaving topic-local off, and the server
        // must come to list it. The second click must undo both.
        topStories.performClick();
        assertTrue(pushManager.topicManager.isSubscribed("topic-top"));
        assertFalse(pushManager.topicManager.isSubscribed("topic-local"));
        assertTrue(registeredChannelsEventually(true));
        topStories.performClick();
        assertFalse(pushManager.topicManager.isSubscribed("topic-top"));
        assertTrue(registeredChannelsEventually(false));
    }

    /** Whether the push server comes to list topic-top among this install's channels as expected. */
    private boolean registeredChannelsEventually(boolean listed) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, so the server has about five seconds to reflect a
        // change. A failed request becomes an empty string, which never contains the topic. So
        // with listed false, an error counts as a match at once, while with listed true it is just
        // another miss.
        String url = "http://api.example/push/v2/registrations/" + MobileLocalNews.getUUID(home);
        for (int i = 0; i < 100; i++) {
            String registration = MobileLocalNews.getNetworkService().getUrl(url).compose(OkNetwork.AS_STRING)
                    .onErrorReturn(error -> "").toBlocking().single();
            if (registration.contains("\"topic-top\"") == listed) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void theWeatherSearchAddsTheLocationChosenForAlerts() throws InterruptedException {
        // The WX type must show a WeatherCustomizationFragment directly in the content frame,
        // which both casts rely on.
        FragmentActivity screen = (FragmentActivity) host.launch(PushCustomizationActivity.getLaunchIntent(home, PushCustomizationActivity.PushType.WX));
        PushCustomizationFragment.WeatherCustomizationFragment weather =
                (PushCustomizationFragment.WeatherCustomizationFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The options menu is inflated into a RoboMenu by hand and its first item selected, in
        // place of a tap on the toolbar. Settling afterwards lets the search dialog appear.
        Menu menu = new RoboMenu(screen);
        weather.onCreateOptionsMenu(menu, screen.getMenuInflater());
        weather.onOptionsItemSelected(menu.getItem(0));
        host.settle();

        // The dialog opened by that menu item is read as the latest dialog shown.
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.search_field)).setText("11201");
        search.findViewById(R.id.search_button).performClick();
        ListView results = search.findViewById(R.id.search_results);
        // Results arrive asynchronously, so this waits up to 200 times 20 ms, about four seconds,
        // running queued main-looper work each round until the adapter holds at least one item.
        for (int wait = 0; wait < 200 && (results.getAdapter() == null || results.getAdapter().getCount() == 0); wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Brooklyn, NY", results.getAdapter().getItem(0));
        // Choosing the first result must subscribe wx-11201, close the dialog and add a Brooklyn,
        // NY row to the list.
        results.performItemClick(null, 0, 0);
        host.settle();

        PushManager pushManager = MobileLocalNews.getPushModule().getPushManager();
        assertTrue(pushManager.weatherManager.isSubscribed("wx-11201"));
        assertFalse(search.isShowing());
        assertNotNull(row(list(screen), "Brooklyn, NY"));
    }

    @Test
    public void aChannelNotCreatedYetCountsAsEnabled() {
        // A channel id that was never created must still count as enabled.
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(ExtensionsKt.isChannelEnabled(manager, "channel-not-created-yet"));
    }
}
