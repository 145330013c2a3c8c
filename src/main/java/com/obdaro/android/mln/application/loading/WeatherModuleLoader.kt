/*
 * All the work runs inside defer, so the lookups start only when the returned Observable is
 * subscribed, and again on each subscription. The default and located lookups are joined by zip
 * into one CurrentWeatherState. The module built from that state is wrapped in a LoadingResult
 * that installs it, and the radar provider's results are concatenated after it. A missing default
 * zip code or an empty default lookup ends the stream with an error.
 */
package com.obdaro.android.mln.application.loading

import android.content.Context
import android.location.Location

import com.obdaro.android.mln.app.data.CurrentWeatherState
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.app.injection.WeatherModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.util.Categories
import com.obdaro.mlndata.weather.service.WeatherService
import com.google.common.base.Optional
import com.google.common.collect.FluentIterable

import rx.Observable

/**
 * Builds the weather module: the app's default channel (found by its DEFAULT_ZIPCODE setting), the
 * channel nearest the device's location when there is one, and the user's saved choices; then
 * loads the radar provider for it. It emits the module's result, then the radar provider's.
 */
object WeatherModuleLoader {

    /**
     * JvmStatic lets Java callers use WeatherModuleLoader.create directly. A null location skips
     * the geo lookup.
     */
    @JvmStatic
    fun create(context: Context, settings: SettingRetriever, content: ContentRetriever, location: Location?): Observable<LoadingResult> {
        return Observable.defer {
            // Taken at subscription, before any lookup, and kept as the start time of the module's
            // LoadingResult.
            val startMs = AppLoadingActivity.getElapsedMs()
            val network = MobileLocalNews.getNetworkService()
            val discovery = PushModule.createWeatherDiscovery(network, settings)
            val zipCode = settings.getSettingForKey("DEFAULT_ZIPCODE").orNull()
                    ?: error("Unable to find the app's default weather location")
            val defaultChannel = discovery.lookupChannelByName(zipCode).first()
            // An empty geo lookup becomes absent, like a null location does, so this side gives
            // zip a single value even when nothing is found.
            val locatedChannel: Observable<Optional<WeatherContentChannel>> = location
                    ?.let { discovery.lookupChannelByGeo(it.latitude, it.longitude).map { channel -> Optional.of(channel) }.firstOrDefault(Optional.absent()) }
                    ?: Observable.just(Optional.absent())
            // Collects the subcategory types of every category into one set. Whether PUSH is in
            // it, and whether WEATHER or RADAR is, become the two flags passed to
            // WeatherModule.create.
            val subcategoryTypes = FluentIterable.from(content.categories).transformAndConcat(Categories.TO_SUBCATS)
                    .transform { it!!.subcategoryType }.toSet()
            val prefs = MobileLocalNews.getSharedPreferences(context)

            // zip emits once both lookups have given a value. The concatWith below emits the radar
            // provider's results only after the module's LoadingResult.
            Observable.zip(defaultChannel, locatedChannel) { default, located -> CurrentWeatherState(prefs, default, located) }
                    .flatMap { state ->
                        WeatherModule.create(discovery, WeatherService.Impl(network), state,
                                SubcategoryType.PUSH in subcategoryTypes,
                                SubcategoryType.WEATHER in subcategoryTypes || SubcategoryType.RADAR in subcategoryTypes)
                    }
                    .flatMap { module ->
                        Observable.just(LoadingResult("WeatherModuleLoader", startMs, object : LoadingResult.Applier {
                            override fun applyLoadingResult(activity: AppLoadingActivity) {
                                MobileLocalNews.getInstance(activity).setWeatherModule(module)
                            }
                        })).concatWith(RadarProviderLoader.loadProvider(network, settings, module))
                    }
        }
    }
}
