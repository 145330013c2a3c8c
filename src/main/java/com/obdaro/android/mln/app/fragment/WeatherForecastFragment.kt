/*
 * Shows a forecast that is rebuilt each time the weather state emits. onViewCreated subscribes to
 * the module's state changes, and for each state forecast picks the channel id, finds the channel
 * through channel and fetches its forecast in the state's units. The result reaches show on the
 * main thread, or null reaches showStatus. The subscription lives from onViewCreated to
 * onDestroyView.
 */
package com.obdaro.android.mln.app.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.ChannelSelectionActivity
import com.obdaro.android.mln.app.data.CurrentWeatherState
import com.obdaro.android.mln.app.injection.WeatherModule
import com.obdaro.android.mln.app.ui.stream.util.showText
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.weather.WeatherUtils
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import com.google.common.base.Optional

import org.joda.time.LocalDate

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * The forecast for a weather channel: today's weather and the coming days. Without a channel it
 * is the one the weather is shown for (the user's choice, else the device's location, else the
 * app's default), and it follows changes of the weather state.
 */
class WeatherForecastFragment : Fragment() {

    /**
     * Units are kept with the forecast, so the degree labels use the units the forecast was
     * fetched in.
     */
    private class Shown(val location: String?, val units: WeatherService.Units, val forecast: WeatherService.Forecast)

    private var updates: Subscription? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_weather_forecast, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.change_location).setOnClickListener {
            startActivity(ChannelSelectionActivity.newIntent(it.context))
        }
        // Null when newInstance got an absent Optional. The channel id is then resolved again for
        // each state.
        val channelId = arguments?.getString(ARG_CHANNEL_ID)
        val module = MobileLocalNews.getWeatherModule()
        // Shown until the first result replaces or hides it.
        showStatus(R.string.weather_loading)
        // observeChanges emits the current state at once and again after each change. switchMap
        // drops a forecast still loading for an older state, so a late reply for a previous
        // channel or unit cannot overwrite a newer one.
        updates = module.state.observeChanges()
                .switchMap { state -> forecast(module, state, channelId ?: WeatherUtils.resolveWeatherChannelId(state)) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { shown -> if (shown != null) show(shown) else showStatus(R.string.weather_unavailable) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the forecast chain, so nothing is posted for a view that is gone.
        updates?.unsubscribe()
        updates = null
    }

    private fun forecast(module: WeatherModule, state: CurrentWeatherState, channelId: String): Observable<Shown?> {
        // Read once per state, so the request and the labels agree.
        val units = state.temperatureUnit
        return channel(module, state, channelId)
                .flatMap { channel -> module.service.getForecast(channel.latitude, channel.longitude, units).map { Shown(channel.name, units, it) } }
                .subscribeOn(Schedulers.io())
                .onErrorReturn {
                    Timber.w(it, "No forecast for %s", channelId)
                    null
                }
    }

    /**
     * A channel the app knows (the user's locations, the device's, the default), else the one the
     * weather server finds for the id.
     */
    private fun channel(module: WeatherModule, state: CurrentWeatherState, channelId: String): Observable<WeatherContentChannel> {
        // Checked in order: the user's subscribed location, then the device's location channel,
        // then the default. listOfNotNull skips the ones that are missing, and the first whose id
        // matches is used.
        val known = listOfNotNull(MobileLocalNews.getPushModule().pushManager.weatherManager.getSubscription(channelId)?.channel,
                state.resolvedLocationChannel.orNull(), state.defaultChannel).firstOrNull { it.id == channelId }
        // first() takes the server's first match. If the lookup emits nothing, first() errors, and
        // that error ends as the unavailable status.
        return if (known != null) Observable.just(known) else module.discovery.lookupChannelById(channelId).first()
    }

    private fun show(shown: Shown) {
        // A reply that arrives after the view is gone is dropped.
        val view = view ?: return
        val current = shown.forecast.current
        view.findViewById<TextView>(R.id.weather_status).visibility = View.GONE
        view.findViewById<TextView>(R.id.weather_location).text = shown.location
        view.findViewById<TextView>(R.id.weather_temperature).showText(current?.let { degrees(it.temperature, shown.units) })
        view.findViewById<TextView>(R.id.weather_summary).showText(current?.summary)
        val days = view.findViewById<LinearLayout>(R.id.weather_days)
        // Rows are rebuilt, not appended, since a later state emits again.
        days.removeAllViews()
        val inflater = LayoutInflater.from(days.context)
        for (day in shown.forecast.daily) {
            val row = inflater.inflate(R.layout.weather_forecast_day, days, false)
            // LocalDate.parse expects an ISO date and throws on any other text. A date equal to
            // the device's current date reads as today, and any other date shows its weekday name.
            val date = LocalDate.parse(day.date)
            row.findViewById<TextView>(R.id.weather_day).text =
                    if (date == LocalDate.now()) getString(R.string.today) else date.dayOfWeek().asText
            row.findViewById<TextView>(R.id.weather_day_summary).text = day.summary
            row.findViewById<TextView>(R.id.weather_high_low).text =
                    getString(R.string.weather_high_low, degrees(day.high, shown.units), degrees(day.low, shown.units))
            days.addView(row)
        }
    }

    private fun showStatus(message: Int) {
        view?.findViewById<TextView>(R.id.weather_status)?.apply {
            visibility = View.VISIBLE
            setText(message)
        }
    }

    /**
     * METRIC picks the metric format, and every other unit picks the imperial one.
     */
    private fun degrees(value: Int, units: WeatherService.Units) = getString(
            if (units == WeatherService.Units.METRIC) R.string.weather_temperature_metric else R.string.weather_temperature_imperial, value)

    companion object {
        private const val ARG_CHANNEL_ID = "WeatherForecastFragment.CHANNEL_ID"

        /**
         * The forecast for the channel, or for the one the weather is shown for when absent.
         */
        @JvmStatic
        fun newInstance(channelId: Optional<String>) = WeatherForecastFragment().apply {
            // An absent channel is stored as null, which onViewCreated reads back as null.
            arguments = Bundle().apply { putString(ARG_CHANNEL_ID, channelId.orNull()) }
        }
    }
}
