/*
 * Drives the settings screen reached from the home screen's menu: the push switch, the temperature
 * unit list, the version entry that unlocks the debug screen, and the contact-support e-mail. The
 * @Before opens settings through the menu item and finds the fragment by its tag. Each test then
 * calls a preference's change listener or the fragment's onPreferenceClick directly instead of
 * tapping views. The two e-mail tests first empty the started-activity queue, then poll the main
 * looper with sleeps, because the chooser starts only after work that runs off the main thread.
 */
package com.obdaro.android.mln.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.app.data.ObservableWeatherState;
import com.obdaro.android.mln.app.fragment.SettingsFragment;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.debug.DebugActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.generic.PushOptEvent;
import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.weather.service.WeatherService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class SettingsTest {

    private final AppHost host = new AppHost();
    private SettingsActivity settings;
    private SettingsFragment fragment;

    @Before
    public void openSettings() {
        Persistence.setUserHasOnboarded(MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()), true);
        Activity home = host.launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), RouterActivity.class));
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        // settle returns the activity the menu click started; any other screen fails here with
        // ClassCastException.
        settings = (SettingsActivity) host.settle();
        // The fragment lives in the framework fragment manager, not a support one, so
        // getFragmentManager is used.
        fragment = (SettingsFragment) settings.getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    }

    @Test
    public void turningPushOffOptsOut() {
        PushManager pushManager = MobileLocalNews.getPushModule().getPushManager();
        // Starting from enabled makes the event label read as a change from opted in.
        pushManager.setPushEnabled(true);
        final List<Event> events = new ArrayList<>();
        // Only PushOptEvent is kept, so other events the session records do not change the count.
        MLNSession.getExistingInstance(settings).addRecorder(new BaseEventRecorder() {
            @Override
            public void onEvent(Event event) {
                if (event instanceof PushOptEvent) {
                    events.add(event);
                }
            }
        });

        // Calls the listener the way the switch would, with the new value false. Nothing here sets
        // the switch, so the listener itself must uncheck it.
        fragment.getPushSwitch().getOnPreferenceChangeListener().onPreferenceChange(fragment.getPushSwitch(), false);

        assertFalse(pushManager.isPushEnabled());
        assertFalse(fragment.getPushSwitch().isChecked());
        assertEquals(1, events.size());
        assertEquals("Opted in > Opted out", ((PushOptEvent) events.get(0)).getEventLabel());
    }

    @Test
    public void switchingWeatherUnitsChangesTheWeatherState() {
        ObservableWeatherState state = MobileLocalNews.getWeatherModule().getState();
        // The default before any change is imperial, shown as the fahrenheit value.
        assertEquals(WeatherService.Units.IMPERIAL, state.getTemperatureUnit());
        assertEquals(settings.getString(R.string.fahrenheit_value), fragment.getTempUnits().getValue());

        // The listener receives the string value from resources, not a Units constant, and must
        // map it.
        fragment.getTempUnits().getOnPreferenceChangeListener().onPreferenceChange(fragment.getTempUnits(), settings.getString(R.string.celsius_value));

        assertEquals(WeatherService.Units.METRIC, state.getTemperatureUnit());
        // first() blocks until an emission, so this also checks that a new subscriber is handed
        // the updated state.
        assertEquals(WeatherService.Units.METRIC, state.observeChanges().toBlocking().first().getTemperatureUnit());
        assertEquals(settings.getString(R.string.celsius_value), fragment.getTempUnits().getValue());
    }

    @Test
    public void tenTapsOnTheVersionOpenTheHiddenDebugScreen() {
        // One click short of CLICKS_TO_ENABLE_DEBUG leaves the debug preference absent; the next
        // click reaches the count, adds it and turns on debug mode.
        for (int tap = 0; tap < SettingsFragment.CLICKS_TO_ENABLE_DEBUG - 1; tap++) {
            fragment.onPreferenceClick(fragment.getAppVersion());
        }
        assertNull(fragment.getDebugPreference());
        fragment.onPreferenceClick(fragment.getAppVersion());

        assertTrue(MLNSession.getExistingInstance(settings).inDebugMode());
        assertNotNull(fragment.getInfoCategory().findPreference(SettingsFragment.KEY_DEBUG_PREF));
        // Clicking the preference that was just added starts DebugActivity from the settings
        // activity.
        fragment.onPreferenceClick(fragment.getDebugPreference());
        assertEquals(DebugActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contactSupportMailsTheLogThroughTheFileProvider() throws InterruptedException {
        // Each call removes one entry, so the chooser found later can only come from the click
        // below.
        while (shadowOf(settings).getNextStartedActivity() != null) {
            // The screens the app opened so far are not the e-mail's.
        }
        fragment.onPreferenceClick(fragment.getContactSupport());
        Intent chooser = null;
        // Up to 200 rounds 20 ms apart, about four seconds, idling the main looper so a result
        // posted from the background can start the chooser.
        for (int wait = 0; wait < 200 && chooser == null; wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(settings).getNextStartedActivity();
        }
        assertNotNull(chooser);
        // The chooser carries the mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@news.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment must be served by the app's file provider, under its logs path.
        assertEquals("com.obdaro.android.mln.MLN_56f3c049ba89c57640372f6b0c8fcdb4.fileprovider", log.getAuthority());
        assertTrue(log.getPath(), log.getPath().startsWith("/logs/Feedback"));
    }

    @Test
    public void leavingBeforeTheLogIsWrittenOpensNoEmailAndDoesNotCrash() throws InterruptedException {
        while (shadowOf(settings).getNextStartedActivity() != null) {
            // The screens the app opened so far are not the e-mail's.
        }
        final List<Throwable> crashes = new ArrayList<>();
        final Thread main = Thread.currentThread();
        // The current handler is saved so finally can restore it; otherwise the replacement would
        // outlive this test.
        final Thread.UncaughtExceptionHandler device = main.getUncaughtExceptionHandler();
        // Records any exception that reaches this thread instead of letting it end the run, so the
        // last assertion can show it.
        main.setUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            fragment.onPreferenceClick(fragment.getContactSupport());
            // Leaves settings right after the click, before the log can be written; the idling
            // below then runs whatever the click scheduled.
            Activity home = host.back();
            // Fifty 20 ms rounds, about one second.
            for (int wait = 0; wait < 50; wait++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Nothing was started from the home screen the user returned to.
            assertNull(shadowOf(home).getNextStartedActivity());
        } finally {
            main.setUncaughtExceptionHandler(device);
        }
        // Compared as a list so that a failure prints the recorded crashes.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }
}
