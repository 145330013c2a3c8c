package com.obdaro.android.mln.app.ui.weather.stream.items

import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * The row under the weather locations: temperature units and adding a location.
 */
class WeatherUnitStreamData : StreamData {

    override val id: String
        get() = "weather_units"

    /**
     * Every instance is equal because there is only one units row. The hash comes from the fixed
     * id, so it agrees with equals.
     */
    override fun equals(other: Any?) = other is WeatherUnitStreamData

    override fun hashCode() = id.hashCode()
}
