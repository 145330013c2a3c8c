/*
 * Walks through onboarding in Robolectric via AppHost. RouterActivity is started without the
 * onboarded flag, so it must land on OnboardingActivity. The helpers read the current page from
 * the onboarding container and press next, letting the host settle between steps. The tests cover
 * the page order and the finish on the home screen, and the weather page picking a channel from a
 * GPS fix. They also cover finishing while the location lookup still runs and the screen stops and
 * returns.
 */
package com.obdaro.android.mln.app.onboarding;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.mlndata.channels.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class OnboardingTest {

    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    private OnboardingActivity launch() {
        Activity top = host.launch(new Intent(Intent.ACTION_MAIN).setClass(app, RouterActivity.class));
        // On a wrong landing, the message shows the activity that was on top.
        assertTrue(String.valueOf(top), top instanceof OnboardingActivity);
        return (OnboardingActivity) top;
    }

    private static Fragment page(OnboardingActivity onboarding) {
        return onboarding.getSupportFragmentManager().findFragmentById(R.id.onboarding_container);
    }

    /**
     * Settling before reading the container lets the queued page change run first.
     */
    private Fragment next(OnboardingActivity onboarding) {
        onboarding.findViewById(R.id.next_button).performClick();
        host.settle();
        return page(onboarding);
    }

    @Test
    public void onboardingShowsItsPagesInOrderOnceAndNotAgain() {
        // Location permission is granted up front here, so the flow goes through its pages without
        // a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        OnboardingActivity onboarding = launch();
        // The pages must come in this order: channel push, topic selection, then weather location.
        assertTrue(page(onboarding) instanceof OnboardingChannelPushFragment);
        assertTrue(next(onboarding) instanceof OnboardingTopicSelectionFragment);
        assertTrue(next(onboarding) instanceof OnboardingWeatherLocationFragment);

        // The final next is clicked directly because settle's result, the activity then on top,
        // must be the home screen. Only after that are the onboarded flag and push opt-in checked.
        onboarding.findViewById(R.id.next_button).performClick();
        assertTrue(host.settle() instanceof HomeScreenActivity);
        assertTrue(Persistence.hasUserOnboarded(MobileLocalNews.getSharedPreferences(app)));
        // "Notify me" on the first page opted in to push.
        assertTrue(MobileLocalNews.getPushModule().getPushManager().isPushEnabled());

        // A later launch of the home screen must stay on it rather than return to onboarding.
        assertTrue(host.launch(HomeScreenActivity.newIntent(app)) instanceof HomeScreenActivity);
    }

    private void deviceIsInBrooklyn() {
        // A 20 m GPS fix near downtown Brooklyn, stamped with the current time, becomes the last
        // known location that the weather page can find.
        Location brooklyn = new Location(LocationManager.GPS_PROVIDER);
        brooklyn.setLatitude(40.6950);
        brooklyn.setLongitude(-73.9900);
        brooklyn.setAccuracy(20);
        brooklyn.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, brooklyn);
    }

    @Test
    public void theWeatherPageFollowsTheLocationFoundForTheDevice() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        deviceIsInBrooklyn();
        OnboardingActivity onboarding = launch();
        next(onboarding);
        next(onboarding);

        // The lookup answers asynchronously, so the loop waits up to 250 times 20 ms, about five
        // seconds, idling the main looper until the name reads Brooklyn, NY.
        onboarding.findViewById(R.id.location_button).performClick();
        TextView location = onboarding.findViewById(R.id.location_name);
        for (int wait = 0; wait < 250 && !"Brooklyn, NY".contentEquals(location.getText()); wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Brooklyn, NY", location.getText().toString());
        onboarding.findViewById(R.id.next_button).performClick();
        host.settle();

        PushManager pushManager = MobileLocalNews.getPushModule().getPushManager();
        // The first weather subscription must be wx-11201, the channel found for that fix.
        assertEquals("wx-11201", pushManager.weatherManager.getAllSubscriptions().get(0).channel.getId());
        assertTrue(pushManager.weatherManager.isSubscribed("wx-11201"));
    }

    @Test
    public void doneWhileTheLookupRunsFinishesEvenIfTheScreenStopsMeanwhile() throws InterruptedException {
        // No permission is granted before launch in this test, so the weather page has to ask for
        // it.
        deviceIsInBrooklyn();
        OnboardingActivity onboarding = launch();
        next(onboarding);
        next(onboarding);

        // Done with no permission asked yet asks for it; the user allows it and the lookup starts.
        onboarding.findViewById(R.id.next_button).performClick();
        // Pressing done on the weather page starts the permission request, captured here as an
        // activity started for result. Permission is granted before the result call, which passes
        // empty arrays along with the captured request code.
        ShadowActivity.IntentForResult request = shadowOf(onboarding).getNextStartedActivityForResult();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        onboarding.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        // The screen stops and comes back (a rotation, say) before the lookup answers.
        Activity top = host.leaveAndReturn(() -> { });
        // leaveAndReturn with an empty action stops the screen and brings it back. The loop then
        // settles every 20 ms, up to 250 times, until the home screen is on top, and the weather
        // subscription must still have been made.
        for (int wait = 0; wait < 250 && !(top instanceof HomeScreenActivity); wait++) {
            Thread.sleep(20);
            top = host.settle();
        }
        assertTrue(String.valueOf(top), top instanceof HomeScreenActivity);
        assertTrue(MobileLocalNews.getPushModule().getPushManager().weatherManager.isSubscribed("wx-11201"));
    }
}
