package com.obdaro.android.mln.app.data;

import android.content.SharedPreferences;

import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * The user's weather state: the app's default channel, the channel found for the device's
 * location, the channel the user chose, and the temperature units. The user's choices are kept in
 * the given preferences.
 */
public class CurrentWeatherState {

    static final String KEY_USER_CHANNEL_ID = "weather.user_activated_channel_id";
    static final String KEY_TEMPERATURE_UNIT = "weather.temperature_unit";

    private final SharedPreferences preferences;
    private final WeatherContentChannel defaultChannel;
    private Optional<WeatherContentChannel> resolvedLocationChannel;

    public CurrentWeatherState(SharedPreferences preferences, WeatherContentChannel defaultChannel,
                               Optional<WeatherContentChannel> resolvedLocationChannel) {
        this.preferences = preferences;
        this.defaultChannel = defaultChannel;
        this.resolvedLocationChannel = resolvedLocationChannel;
    }

    protected CurrentWeatherState(CurrentWeatherState state) {
        this(state.preferences, state.defaultChannel, state.resolvedLocationChannel);
    }

    public WeatherContentChannel getDefaultChannel() {
        return defaultChannel;
    }

    public Optional<WeatherContentChannel> getResolvedLocationChannel() {
        return resolvedLocationChannel;
    }

    public Optional<String> getUserActivatedChannelId() {
        return Optional.fromNullable(preferences.getString(KEY_USER_CHANNEL_ID, null));
    }

    /**
     * The channel the user chose to see the weather for; null clears the choice, so the weather
     * follows the device's location, else the app's default.
     */
    public void setUserActivatedChannelId(@Nullable String channelId) {
        preferences.edit().putString(KEY_USER_CHANNEL_ID, channelId).apply();
        onChanged();
    }

    /**
     * IMPERIAL until the user chooses otherwise.
     */
    public WeatherService.Units getTemperatureUnit() {
        try {
            return WeatherService.Units.valueOf(preferences.getString(KEY_TEMPERATURE_UNIT, WeatherService.Units.IMPERIAL.name()));
        } catch (IllegalArgumentException e) {
            return WeatherService.Units.IMPERIAL;
        }
    }

    public void setTemperatureUnit(WeatherService.Units units) {
        preferences.edit().putString(KEY_TEMPERATURE_UNIT, units.name()).apply();
        onChanged();
    }

    /**
     * Called after each change.
     */
    protected void onChanged() {
    }
}
