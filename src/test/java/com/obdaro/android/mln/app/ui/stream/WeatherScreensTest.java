/*
 * Starts the app through RouterActivity with onboarding marked done, then opens the weather
 * screens by a nav URI, by OpenWeatherFeature signal query strings and by the selector signal. It
 * checks the text they show against a forecast fetched directly from WeatherService over
 * SampleApp.network(). Tests share the weather module's ObservableWeatherState through state(),
 * change its units or user channel, and wait for the screens to follow. Lists are measured and
 * laid out first so their rows exist as children, then searched by text with row.
 * SampleStreams.waitFor polls until asynchronous loads put the expected text on screen.
 */
package com.obdaro.android.mln.app.ui.stream;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.app.activity.ChannelSelectionActivity;
import com.obdaro.android.mln.app.activity.PushCustomizationActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.app.activity.WeatherFragmentActivity;
import com.obdaro.android.mln.app.data.ObservableWeatherState;
import com.obdaro.android.mln.app.fragment.WeatherForecastFragment;
import com.obdaro.android.mln.app.radar.RadarProvider;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.web.signals.OpenWeatherFeature;
import com.obdaro.android.mln.web.signals.OpenWeatherSelectorSignal;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.obdaro.mlndata.content.warden.SampleApp;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The weather screens and cells, opened as the app and its web pages open them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class WeatherScreensTest {

    /**
     * AppHost launches each intent and returns the activity in front; home is kept so later tests
     * can see that the flow returns to it.
     */
    private final AppHost host = new AppHost();
    private Activity home;

    @Before
    public void loadTheApp() {
        // The flag is set before the launch, so the first screen comes up without onboarding.
        Persistence.setUserHasOnboarded(MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()), true);
        home = host.launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), RouterActivity.class));
    }

    /**
     * Every screen reads and writes this one state held by the weather module, so changes made
     * here reach them all.
     */
    private static ObservableWeatherState state() {
        return MobileLocalNews.getWeatherModule().getState();
    }

    /** What the stand-in forecasts at the channel: its current temperature and summary. */
    private static List<String> now(WeatherContentChannel channel, WeatherService.Units units) {
        // A separate WeatherService.Impl on the same network blocks for the single forecast at the
        // channel's coordinates, so the expected strings come from the same data the screens load.
        final WeatherService.Conditions current = new WeatherService.Impl(SampleApp.network())
                .getForecast(channel.getLatitude(), channel.getLongitude(), units).toBlocking().single().getCurrent();
        // The temperature gets °C appended for METRIC and °F for any other unit, followed by the
        // summary text.
        return ImmutableList.of(current.getTemperature() + (units == WeatherService.Units.METRIC ? "°C" : "°F"), current.getSummary());
    }

    private static Intent signal(String query) {
        // The query picks the feature type and channel; get() throws when the feature yields no
        // intent, so the test fails at this point.
        return OpenWeatherFeature.fromUri(Uri.parse("http://api.example/signal?" + query)).getIntent(RuntimeEnvironment.getApplication(), null, null, null).get();
    }

    /** Lays the list out on a tall screen, so each of its cells is shown. */
    private static RecyclerView laidOut(Activity activity, int id) {
        final RecyclerView list = activity.findViewById(id);
        // Exact measure specs of 480 by 4000 px; a RecyclerView only creates children for rows
        // inside its bounds.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static View row(RecyclerView list, String text) {
        // Only attached children are searched, which is why lists go through laidOut first.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (SampleStreams.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The message lists every text of the list to show what was on screen instead.
        throw new AssertionError("No row shows " + text + " in " + SampleStreams.texts(list));
    }

    @Test
    public void theForecastPageShowsTheStandInsForecastForTheCurrentChannel() throws InterruptedException {
        // The nav URI is turned into an intent the same way a link is; the forecast page is then
        // found among the activity's support fragments.
        final FragmentActivity category = (FragmentActivity) host.launch(
                MlnUriIntents.forUri(RuntimeEnvironment.getApplication(), MlnUris.parseUri("mln://nav/3/31")));
        WeatherForecastFragment page = null;
        for (Fragment fragment : category.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WeatherForecastFragment) {
                page = (WeatherForecastFragment) fragment;
            }
        }
        final View shown = page.getView();
        // The forecast loads asynchronously, so the test polls until the location name appears.
        SampleStreams.waitFor(() -> SampleStreams.texts(shown).contains("New York, NY"));
        final WeatherContentChannel newYork = state().getDefaultChannel();
        // The first five texts are the location, the change button, the temperature, the summary
        // and the "Today" label, in that order.
        assertEquals(ImmutableList.builder().add("New York, NY", "Change location").addAll(now(newYork, WeatherService.Units.IMPERIAL)).add("Today").build(),
                SampleStreams.texts(shown).subList(0, 5));
        // The days section holds six child views.
        assertEquals(6, ((ViewGroup) shown.findViewById(R.id.weather_days)).getChildCount());

        // The page follows the weather state, here its units.
        state().setTemperatureUnit(WeatherService.Units.METRIC);
        // The expected strings are fetched again in metric units, and the page is polled until it
        // shows both of them.
        final List<String> metric = now(newYork, WeatherService.Units.METRIC);
        SampleStreams.waitFor(() -> SampleStreams.texts(shown).containsAll(metric));
    }

    @Test
    public void theRadarFeatureOpensForAChannelIdAndTheForecastForAChannelTheAppDoesNotHold() throws InterruptedException {
        // A radar signal with a channel id opens WeatherFragmentActivity with the radar fragment
        // in weather_container, whose only text names that channel.
        final FragmentActivity radar = (FragmentActivity) host.launch(signal("type=radar&channel=wx-11201"));
        assertTrue(radar instanceof WeatherFragmentActivity);
        final Fragment page = radar.getSupportFragmentManager().findFragmentById(R.id.weather_container);
        assertTrue(page instanceof RadarProvider.RadarFragment);
        assertEquals(ImmutableList.of("WSI radar for wx-11201"), SampleStreams.texts(page.getView()));

        // Philadelphia is none of the app's locations, so the weather server looks it up by id.
        final Activity forecast = host.launch(signal("type=forecast&channel=wx-19103"));
        // Only the container is kept, because the forecast fills it after the lookup finishes.
        final View shown = forecast.findViewById(R.id.weather_container);
        SampleStreams.waitFor(() -> SampleStreams.texts(shown).contains("Philadelphia, PA"));
        // The channel is looked up through the same discovery, so the expected forecast uses its
        // coordinates.
        final WeatherContentChannel philadelphia = MobileLocalNews.getWeatherModule().getDiscovery().lookupChannelById("wx-19103").toBlocking().first();
        assertTrue(SampleStreams.texts(shown).containsAll(now(philadelphia, WeatherService.Units.IMPERIAL)));
    }

    @Test
    public void choosingAChannelInTheSelectorChangesTheWeatherStatesUserChannel() throws InterruptedException {
        // Brooklyn's channel is registered with the push manager's weather manager before the
        // selector opens, so it is listed beside the default location.
        MobileLocalNews.getPushModule().getPushManager().weatherManager.addChannel(
                MobileLocalNews.getWeatherModule().getDiscovery().lookupChannelById("wx-11201").toBlocking().first());
        // The selector's intent is built from the home activity, so finishing the selector returns
        // to home.
        final Activity selector = host.launch(new OpenWeatherSelectorSignal().getIntent(home, null, null, null).get());
        assertTrue(selector instanceof ChannelSelectionActivity);
        final RecyclerView list = laidOut(selector, R.id.weather_locations);
        // Without the location permission it offers to use the device's location; the app has
        // weather alerts, so it leads to their settings too.
        assertTrue(SampleStreams.texts(list).containsAll(ImmutableList.of("Use my location", "Alert settings", "New York, NY", "Brooklyn, NY")));
        // Clicking Brooklyn stores its id as the user's channel and closes the selector.
        row(list, "Brooklyn, NY").performClick();
        assertEquals("wx-11201", state().getUserActivatedChannelId().orNull());
        assertSame(home, host.settle());

        // The home screen's weather tile shows the chosen location.
        final RecyclerView homeStream = laidOut(home, R.id.home_stream);
        // The home stream's weather tile updates asynchronously, so the test waits for the new
        // name.
        SampleStreams.waitFor(() -> SampleStreams.texts(homeStream).contains("Brooklyn, NY"));

        // Choosing the device's location (here the app's default) again clears the choice.
        row(laidOut(host.launch(ChannelSelectionActivity.newIntent(home)), R.id.weather_locations), "New York, NY").performClick();
        // Picking the default location leaves the user channel id absent rather than setting it to
        // the default.
        assertFalse(state().getUserActivatedChannelId().isPresent());
        assertSame(home, host.settle());

        // The alerts row's own button, not the row itself, leads to the push customization screen.
        row(laidOut(host.launch(ChannelSelectionActivity.newIntent(home)), R.id.weather_locations), "Weather alerts")
                .findViewById(R.id.button).performClick();
        assertTrue(host.settle() instanceof PushCustomizationActivity);
    }
}
