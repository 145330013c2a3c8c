package com.obdaro.android.mln.app.ui.weather.stream.items

import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * A weather location in the list the user picks the weather's location from.
 */
data class WeatherLocationStreamData(val channelId: String) : StreamData {

    /**
     * Prefixed so these row ids stay apart from the stream's other item ids.
     */
    override val id: String
        get() = "weather_location.$channelId"
}
