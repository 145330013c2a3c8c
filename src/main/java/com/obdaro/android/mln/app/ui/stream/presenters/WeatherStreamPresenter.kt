/*
 * Overrides show from WeatherStatePresenter, which hands it a view and a CurrentWeatherState. This
 * class picks the channel for that state and asks loadConditions for its conditions. The tile
 * clears its conditions first and fills them when the loader delivers, using the units from the
 * same state. Taps open the subcategory screen for the data's target.
 */
package com.obdaro.android.mln.app.ui.stream.presenters

import com.obdaro.android.mln.app.data.CurrentWeatherState
import com.obdaro.android.mln.app.data.ObservableWeatherState
import com.obdaro.android.mln.app.injection.WeatherModule
import com.obdaro.android.mln.app.ui.stream.data.WeatherStreamData
import com.obdaro.android.mln.app.ui.weather.stream.items.ConditionsLoader
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherStatePresenter
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.weather.service.WeatherService
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

/**
 * Shows the weather tile: the current weather at the user's location (the channel the user chose,
 * else the one found for the device's location, else the app's default), following changes of
 * the weather state.
 */
class WeatherStreamPresenter(
        private val data: WeatherStreamData,
        state: ObservableWeatherState,
        private val channels: ChannelManager<WeatherContentChannel>,
        conditions: ConditionsLoader) : WeatherStatePresenter<WeatherStreamPresenter.View>(state, conditions) {

    interface View {
        fun setLocation(name: String?)
        fun setConditions(conditions: WeatherService.Conditions?, units: WeatherService.Units)
        fun launch(action: ClickAction)
    }

    override fun getViewType(): Class<View> = View::class.java

    fun launchForecast() {
        view?.launch(ClickAction(ClickAction.ScreenType.SUBCATEGORY_VIEWER, data.target))
    }

    override fun show(view: View, state: CurrentWeatherState) {
        // Chosen in order: the user's activated channel if it still has a subscription, then the
        // resolved location channel, then the default. For example, an activated id with no
        // subscription falls through to the location channel.
        val channel = state.userActivatedChannelId.orNull()?.let { channels.getSubscription(it)?.channel }
                ?: state.resolvedLocationChannel.orNull()
                ?: state.defaultChannel
        val units = state.temperatureUnit
        view.setLocation(channel.name)
        // Clearing first keeps a previous channel's conditions from showing while the new ones
        // load.
        view.setConditions(null, units)
        // The units captured here are paired with the loaded conditions, so the result is drawn in
        // the units of the state that asked for it.
        loadConditions(channel, units) { setConditions(it, units) }
    }

    class Factory(private val weatherModule: WeatherModule,
                  private val channels: ChannelManager.Mutable<WeatherContentChannel>) :
            StreamAdapter.PresenterFactory<WeatherStreamData, View, WeatherStreamPresenter> {

        override fun canCreate(data: WeatherStreamData) = true

        /**
         * Each presenter gets its own ConditionsLoader over the module's service, while the state
         * and the channel manager are shared.
         */
        override fun createPresenter(data: WeatherStreamData) =
                WeatherStreamPresenter(data, weatherModule.state, channels, ConditionsLoader(weatherModule.service))
    }
}
