/*
 * Tests WeatherModule after a full app start. searchByGeo must map a location to the nearest
 * weather channel, with or without a working geocoder, and emit null without a context.
 * RadarProviderLoader must choose the radar provider from the WEATHER_PROVIDER_CONFIG setting.
 * Before each test the user is marked as onboarded and RouterActivity is launched, then the module
 * is read from MobileLocalNews. Radar choices are checked by running the loader against a fake
 * SettingRetriever and applying its result to a bare AppLoadingActivity before reading the
 * module's provider.
 */
package com.obdaro.android.mln.app.injection;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.app.radar.RadarProvider;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.application.loading.LoadingResult;
import com.obdaro.android.mln.application.loading.RadarProviderLoader;
import com.obdaro.mlndata.content.SettingRetriever;
import com.google.common.base.Optional;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.List;

import rx.functions.Func1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class WeatherModuleTest {

    private WeatherModule module;

    @Before
    public void loadTheApp() {
        Persistence.setUserHasOnboarded(MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()), true);
        new AppHost().launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), RouterActivity.class));
        module = MobileLocalNews.getWeatherModule();
    }

    /**
     * Builds a Location carrying only coordinates; the provider name "test" plays no part in the
     * search.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Each call emits an observable, and first() blocks for its first item: a channel near
     * Brooklyn and one near Philadelphia by id, then null when the context is null.
     */
    @Test
    public void searchByGeoFindsTheNearestChannelAndNothingWithoutAContext() {
        // Downtown Brooklyn; the geocoder here knows no address, so the nearest channel is found.
        assertEquals("wx-11201", module.searchByGeo(at(40.693, -73.99), RuntimeEnvironment.getApplication()).toBlocking().first().getId());
        // Near Philadelphia, well away from the New York channels.
        assertEquals("wx-19103", module.searchByGeo(at(39.95, -75.17), RuntimeEnvironment.getApplication()).toBlocking().first().getId());
        assertNull(module.searchByGeo(at(40.693, -73.99), null).toBlocking().first());
    }

    /** The device's geocoder when it is offline. */
    @Implements(Geocoder.class)
    public static class OfflineGeocoder {
        /**
         * With this shadow configured, every Geocoder.getFromLocation call throws IOException, as
         * a device without network would.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            throw new IOException("offline");
        }
    }

    @Test
    @Config(shadows = OfflineGeocoder.class)
    public void searchByGeoStillFindsTheNearestChannelWhenTheGeocoderIsOffline() {
        // The same Brooklyn point must still yield wx-11201, so finding the nearest channel must
        // not depend on reverse geocoding succeeding.
        assertEquals("wx-11201", module.searchByGeo(at(40.693, -73.99), RuntimeEnvironment.getApplication()).toBlocking().first().getId());
    }

    /**
     * Answers only WEATHER_PROVIDER_CONFIG with the given text and leaves every other key absent.
     * A null config also leaves that key absent, through fromNullable.
     */
    private static SettingRetriever radarConfig(final String config) {
        return new SettingRetriever() {
            @Override
            public Optional<String> getSettingForKey(String key) {
                return Optional.fromNullable("WEATHER_PROVIDER_CONFIG".equals(key) ? config : null);
            }

            @Override
            public <T> Optional<T> getSettingForKey(String key, Func1<String, T> mapper) {
                // Reuses the plain lookup, so the mapper runs only when a value is present.
                return getSettingForKey(key).transform(mapper::call);
            }
        };
    }

    /**
     * Runs the loader once to its single result, then applies that result to an unstarted
     * AppLoadingActivity. The provider is read from the module only after apply.
     */
    private RadarProvider loadRadar(String config) {
        LoadingResult result = RadarProviderLoader.loadProvider(MobileLocalNews.getNetworkService(), radarConfig(config), module)
                .toBlocking().single();
        result.apply(Robolectric.buildActivity(AppLoadingActivity.class).get());
        return module.getRadarProvider();
    }

    @Test
    public void radarConfigPicksBaronsOrWsi() {
        // A BARON config with both keys must give RadarProvider.Barons, whose first product is
        // named Base reflectivity.
        RadarProvider barons = loadRadar("{\"provider\":\"BARON\",\"providerData\":{\"accessKey\":\"sample-radar-key\",\"secretKey\":\"s\"}}");
        assertTrue(barons instanceof RadarProvider.Barons);
        assertEquals("Base reflectivity", ((RadarProvider.Barons) barons).getConfig().getProducts().get(0).getName());

        // A missing setting, an unknown provider name and text that is not JSON must all fall back
        // to RadarProvider.Wsi.
        assertTrue(loadRadar(null) instanceof RadarProvider.Wsi);
        assertTrue(loadRadar("{\"provider\":\"SOMEONE_ELSE\"}") instanceof RadarProvider.Wsi);
        assertTrue(loadRadar("not json") instanceof RadarProvider.Wsi);
        // A BARON config lacking secretKey must make the blocking load throw IllegalStateException
        // rather than fall back to Wsi.
        try {
            loadRadar("{\"provider\":\"BARON\",\"providerData\":{\"accessKey\":\"sample-radar-key\"}}");
            fail("Barons needs both keys");
        } catch (IllegalStateException expected) {
            // the loader refuses a Barons config without its secret key
        }
    }
}
