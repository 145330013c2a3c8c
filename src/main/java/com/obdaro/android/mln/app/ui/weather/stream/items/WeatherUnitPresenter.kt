/*
 * Presents the units and add-location row. While attached, it shows the state's temperature unit
 * after each change. A chosen unit is written to the state only when it differs, and the add
 * request is handed to the location adder. It loads no conditions, which is why the base class
 * gets null for its loader.
 */
package com.obdaro.android.mln.app.ui.weather.stream.items

import com.obdaro.android.mln.app.data.CurrentWeatherState
import com.obdaro.android.mln.app.data.ObservableWeatherState
import com.obdaro.mlndata.weather.service.WeatherService
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

/**
 * Shows and changes the temperature units, and passes on the request to add a location.
 */
class WeatherUnitPresenter(
        state: ObservableWeatherState,
        private val locationAdder: LocationAdder) : WeatherStatePresenter<WeatherUnitPresenter.View>(state, null) {

    /**
     * Lets the user add a weather location, e.g. by searching for one.
     */
    interface LocationAdder {
        fun addLocation()
    }

    interface View {
        fun setUnits(units: WeatherService.Units)
    }

    /**
     * Runs on attach and on every later state change.
     */
    override fun show(view: View, state: CurrentWeatherState) = view.setUnits(state.temperatureUnit)

    override fun getViewType(): Class<View> = View::class.java

    fun selectUnits(units: WeatherService.Units) {
        // The guard ends a loop: setUnits checks a radio button, the check fires the listener, and
        // that calls back here with the unit already set, which is then ignored.
        if (state.temperatureUnit != units) {
            state.setTemperatureUnit(units)
        }
    }

    fun addLocation() {
        locationAdder.addLocation()
    }

    class Factory(private val state: ObservableWeatherState, private val locationAdder: LocationAdder) :
            StreamAdapter.PresenterFactory<WeatherUnitStreamData, View, WeatherUnitPresenter> {

        override fun canCreate(data: WeatherUnitStreamData) = true

        /**
         * The stream data carries nothing, so each presenter is built only from the shared state
         * and adder.
         */
        override fun createPresenter(data: WeatherUnitStreamData) = WeatherUnitPresenter(state, locationAdder)
    }
}
