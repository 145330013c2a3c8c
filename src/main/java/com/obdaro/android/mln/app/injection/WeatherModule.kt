/*
 * Bundles weather channel discovery, the weather service, an observable wrapper of the current
 * weather state and two flags, plus a radar provider assigned later during app loading.
 * searchByGeo turns a location into a weather channel, preferring a lookup by postal code from
 * reverse geocoding and otherwise looking up by coordinates. radarProvider is lateinit and is set
 * only when a RadarProviderApplier is applied, so reading it earlier throws.
 */
package com.obdaro.android.mln.app.injection

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location

import com.obdaro.android.mln.app.data.CurrentWeatherState
import com.obdaro.android.mln.app.data.ObservableWeatherState
import com.obdaro.android.mln.app.radar.RadarProvider
import com.obdaro.android.mln.application.loading.AppLoadingActivity
import com.obdaro.android.mln.application.loading.LoadingResult
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService

import java.io.IOException

import rx.Observable
import rx.Single
import rx.schedulers.Schedulers

class WeatherModule protected constructor(discovery: WeatherChannelDiscovery,
                                          service: WeatherService,
                                          state: CurrentWeatherState,
                                          isWeatherAlertsEnabled: Boolean,
                                          isWeatherContentPresent: Boolean) {

    val state: ObservableWeatherState = ObservableWeatherState.wrap(state)

    val discovery: WeatherChannelDiscovery = discovery

    val service: WeatherService = service

    val isWeatherAlertsEnabled: Boolean = isWeatherAlertsEnabled

    val isWeatherContentPresent: Boolean = isWeatherContentPresent

    lateinit var radarProvider: RadarProvider
        private set

    companion object{

        @JvmStatic
        fun create(discovery: WeatherChannelDiscovery,
                   service: WeatherService,
                   state: CurrentWeatherState,
                   weatherPushEnabled: Boolean,
                   isWeatherContentPresent: Boolean): Observable<WeatherModule> {
            // defer builds a new module on each subscription rather than when create is called,
            // and weatherPushEnabled becomes isWeatherAlertsEnabled.
            return Observable.defer { Observable.just(WeatherModule(discovery, service, state, weatherPushEnabled, isWeatherContentPresent)) }
        }
    }

    fun searchByGeo(location: Location, context: Context?): Observable<WeatherContentChannel> {
        // With no context there is nothing to geocode, so a single null item is emitted instead of
        // a channel.
        if(context == null){
            return Observable.just(null)
        }
        // Geocoding runs on the io scheduler but the caller blocks until it returns, so calling
        // this on the main thread still waits on the geocoder. An offline geocoder gives no address.
        val addresses = Single.fromCallable { Geocoder(context).getFromLocation(location.latitude, location.longitude, 1) }
                .subscribeOn(Schedulers.io())
                .onErrorReturn { if (it is IOException) null else throw it }
                .toBlocking().value()
        // Only the first address is used; a missing address or postal code falls through to the
        // coordinate lookup.
        addresses?.firstOrNull()?.let { address ->
            address.postalCode?.let{ code ->
                return discovery.lookupChannelByName(code)
            }
        }
        return discovery.lookupChannelByGeo(location.latitude, location.longitude)
    }

    class RadarProviderApplier(private val module: WeatherModule, private val provider: RadarProvider) : LoadingResult.Applier{
        override fun applyLoadingResult(activity: AppLoadingActivity) {
            // This is the only place in the shown code that assigns radarProvider.
            module.radarProvider = provider
        }
    }
}
