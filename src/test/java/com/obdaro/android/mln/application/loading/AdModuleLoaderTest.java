/*
 * Checks that launching the app through RouterActivity leaves the ad module with a usable
 * configuration, and that with the tester preference for disabling ads set, the configuration
 * stays the error one. Both tests share one helper: it writes the preference, marks onboarding
 * done, launches the router and then reads the configuration the ad module holds.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Intent;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class AdModuleLoaderTest {

    /**
     * Both preference writes use commit, which writes synchronously, so they are stored before the
     * launch on the next line reads them. Each test calls this once with its own flag, and the
     * returned configuration is what the ad module holds after that launch.
     */
    private AdConfiguration loadedAdConfiguration(boolean disableAds) {
        MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PREFS_TESTER_DISABLE_ADS", disableAds)
                .commit();
        // Onboarding is marked done here too, so this launch runs with the same flag that the
        // other app-level tests set before they launch.
        Persistence.setUserHasOnboarded(MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()), true);
        new AppHost().launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), RouterActivity.class));
        return MobileLocalNews.getAdModule().getConfig();
    }

    @Test
    public void theAppLoadsItsAdConfigurationUnlessTheTesterDisabledAds() {
        assertFalse(AdConfiguration.isErrorConfig(loadedAdConfiguration(false)));
    }

    @Test
    public void disabledAdsKeepTheEmptyConfiguration() {
        assertTrue(AdConfiguration.isErrorConfig(loadedAdConfiguration(true)));
    }
}
