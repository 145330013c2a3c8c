package com.obdaro.android.mln.app.ui.weather.stream.items

import com.obdaro.mlndata.channels.PushChannel
import com.obdaro.mlndata.weather.service.WeatherService

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Loads the current weather at a location in the given units, once for each location and units,
 * and hands it over on the main thread; null when it can't be had.
 */
class ConditionsLoader(private val service: WeatherService) {

    private var loaded: Pair<String, WeatherService.Units>? = null
    private var conditions: WeatherService.Conditions? = null
    private var request: Subscription? = null

    fun load(location: PushChannel.Location, units: WeatherService.Units, show: (WeatherService.Conditions?) -> Unit) {
        val key = location.id to units
        // The key matches only after a successful load of the same location id and units. The
        // cached conditions are then shown without a request, and they may be null.
        if (key == loaded) {
            show(conditions)
            return
        }
        // Drops a pending response so that it can't show after this newer request.
        cancel()
        request = service.getForecast(location.latitude, location.longitude, units)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The key is remembered only on success, so a failed location is asked for
                    // again on the next load.
                    loaded = key
                    conditions = it.current
                    show(it.current)
                }, {
                    Timber.w(it, "No weather for %s", location.id)
                    show(null)
                })
    }

    /**
     * Keeps the last conditions, so a later load of the same key still needs no request.
     */
    fun cancel() {
        request?.unsubscribe()
        request = null
    }
}
