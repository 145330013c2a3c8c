package com.obdaro.android.mln.weather;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

/**
 * Static utilities for weather
 */
public class WeatherUtils {

    /**
     * Resolve the content channel to be used to display feature based on the data provided in
     * CurrentWeatherState.  If there is a user activated channel, use it.  Second preference
     * is given to the resolved channel and finally fallback to default.
     *
     * @param weatherState the current weather state
     * @param channelManager the manager holding the user's channel subscriptions
     * @return the best content channel to use
     */
    public static WeatherContentChannel resolveWeatherContentChannel(CurrentWeatherState weatherState,
                                                                     ChannelManager<WeatherContentChannel> channelManager) {
        final WeatherContentChannel channel;
        // A user-chosen channel wins only if a subscription still exists for its id; otherwise
        // this falls through to the resolved location channel and then the default.
        if (weatherState.getUserActivatedChannelId().isPresent()) {
            final ChannelManager.UserSubscription<WeatherContentChannel> sub =
                    channelManager.getSubscription(weatherState.getUserActivatedChannelId().get());
            if (sub != null) {
                channel = sub.channel;
            } else {
                channel = weatherState.getResolvedLocationChannel().isPresent() ? weatherState.getResolvedLocationChannel().get() : weatherState.getDefaultChannel();
            }
        } else {
            channel = weatherState.getResolvedLocationChannel().isPresent() ? weatherState.getResolvedLocationChannel().get() : weatherState.getDefaultChannel();
        }
        return channel;
    }

    /**
     * Resolve the id of the weather channel to use based on CurrentWeatherState.  If there is a user activated
     * channel, use it.  Second preference is given to the resolved channel and finally fallback to default.
     *
     * @param activatedAndResolvedState the current weather state
     * @return the id of the weather channel to use
     */
    public static String resolveWeatherChannelId(CurrentWeatherState activatedAndResolvedState) {
        // Unlike resolveWeatherContentChannel, a user-activated id is returned even if there is no
        // subscription for it. The default channel is read first, so it must never be null.
        String weatherChannelId = activatedAndResolvedState.getDefaultChannel().getId();
        if (activatedAndResolvedState.getUserActivatedChannelId().isPresent()) {
            weatherChannelId = activatedAndResolvedState.getUserActivatedChannelId().get();
        } else if (activatedAndResolvedState.getResolvedLocationChannel().isPresent()) {
            weatherChannelId = activatedAndResolvedState.getResolvedLocationChannel().get().getId();
        }
        return weatherChannelId;
    }
}
