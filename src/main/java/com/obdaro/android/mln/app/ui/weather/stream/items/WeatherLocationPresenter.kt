/*
 * Presents one row of the weather location list. On every weather state change, show resolves the
 * row's channel id to a channel and marks the row when that id is the active one. It then clears
 * the temperature and loads the conditions for that channel in the state's units. The channel
 * comes from the subscriptions first, then from the device's resolved location or the default
 * channel. A tap ends in selectLocation, which hands the resolved channel back to the view.
 */
package com.obdaro.android.mln.app.ui.weather.stream.items

import com.obdaro.android.mln.app.data.CurrentWeatherState
import com.obdaro.android.mln.app.data.ObservableWeatherState
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

/**
 * Shows a weather location with its current weather, marked while it is the one the weather is
 * shown for: the user's choice, else the device's location, else the app's default. Choosing it
 * tells the view's listener.
 */
class WeatherLocationPresenter(
        private val data: WeatherLocationStreamData,
        state: ObservableWeatherState,
        private val channels: ChannelManager<WeatherContentChannel>,
        conditions: ConditionsLoader) : WeatherStatePresenter<WeatherLocationPresenter.View>(state, conditions) {

    interface View {
        fun setLocation(channel: WeatherContentChannel?, selected: Boolean)
        fun setConditions(conditions: WeatherService.Conditions?, units: WeatherService.Units)
        fun select(channel: WeatherContentChannel)
    }

    override fun show(view: View, state: CurrentWeatherState) {
        val channel = channel(state)
        // Marked only when this row's id equals the id from activeChannelId, so exactly one row of
        // a list with distinct ids is marked.
        view.setLocation(channel, activeChannelId(state) == data.channelId)
        val units = state.temperatureUnit
        // The temperature is cleared first, so an earlier value isn't left on the row while the
        // conditions for this channel and these units load.
        view.setConditions(null, units)
        // An id that resolves to no channel loads no conditions, and the row keeps the cleared
        // temperature.
        channel?.let { location -> loadConditions(location, units) { setConditions(it, units) } }
    }

    override fun getViewType(): Class<View> = View::class.java

    fun selectLocation() {
        // Resolves against the current state, not the state last shown; with no channel or no
        // attached view nothing is selected.
        channel(state)?.let { view?.select(it) }
    }

    /**
     * For example, an id that has no subscription but equals the resolved location's id yields the
     * location channel, and an id that matches none of the three yields null.
     */
    private fun channel(state: CurrentWeatherState): WeatherContentChannel? =
            channels.getSubscription(data.channelId)?.channel
                    ?: listOfNotNull(state.resolvedLocationChannel.orNull(), state.defaultChannel).firstOrNull { it.id == data.channelId }

    /**
     * Precedence is the user's choice, then the resolved location, then the default. With no user
     * choice and location "a" resolved, the active id is "a" even when a default exists.
     */
    private fun activeChannelId(state: CurrentWeatherState): String =
            state.userActivatedChannelId.orNull()
                    ?: state.resolvedLocationChannel.orNull()?.id
                    ?: state.defaultChannel.id

    class Factory(private val state: ObservableWeatherState,
                  private val channels: ChannelManager<WeatherContentChannel>,
                  private val service: WeatherService) :
            StreamAdapter.PresenterFactory<WeatherLocationStreamData, View, WeatherLocationPresenter> {

        /**
         * Every location row can get a presenter.
         */
        override fun canCreate(data: WeatherLocationStreamData) = true

        /**
         * Each presenter gets its own ConditionsLoader, so cancelling one on detach leaves the
         * other rows' loads running.
         */
        override fun createPresenter(data: WeatherLocationStreamData) =
                WeatherLocationPresenter(data, state, channels, ConditionsLoader(service))
    }
}
