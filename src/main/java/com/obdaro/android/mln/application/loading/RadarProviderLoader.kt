/*
 * Selects and builds the radar provider from the WEATHER_PROVIDER_CONFIG JSON setting. A missing
 * setting, JSON that fails to parse, or a provider name that is not an enum constant all fall back
 * to the WSI provider. BARON fetches Barons product configuration using the access key and builds
 * a Barons provider with both keys. The chosen provider is wrapped in a LoadingResult that applies
 * it to the WeatherModule.
 */
package com.obdaro.android.mln.application.loading

import com.obdaro.android.mln.app.injection.WeatherModule
import com.obdaro.android.mln.app.radar.RadarProvider
import com.obdaro.android.mln.app.radar.barons.BaronsProductConfig
import com.obdaro.android.mln.kotlin.getSetting
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil

import kotlin.jvm.JvmStatic

import rx.Observable
import rx.Single

import timber.log.Timber

object RadarProviderLoader {
	@JvmStatic
	fun loadProvider(network: OkNetwork, settings: SettingRetriever, module: WeatherModule): Observable<LoadingResult> {
		val startMs = AppLoadingActivity.getElapsedMs()
		val providerConfig = settings.getSetting("WEATHER_PROVIDER_CONFIG")

		// Any Throwable from parsing yields a null config rather than failing the load.
		val config: RadarProvider.ConfigData? = providerConfig?.let {
			try {
				OkUtil.gson().fromJson(it, RadarProvider.ConfigData::class.java)
			} catch (e: Throwable) {
				null
			}
		}
		// valueOf is case-sensitive and exact. "BARON" matches, while "baron" or an unknown name
		// gives null.
		val provider = config?.provider?.let {
			try {
				ProviderName.valueOf(it)
			} catch (e: IllegalArgumentException) {
				null
			}
		}

		// Only BARON selects Barons. Null and WSI both take the WSI branch.
		val radarProviderCreator = if (provider === ProviderName.BARON) {
			Timber.d("Will create Barons RadarProvider")
			// A BARON config without both keys throws directly from loadProvider, before any
			// Observable exists.
			if (config?.providerData?.accessKey == null || config.providerData.secretKey == null) {
				error("Unable to create Barons radar with invalid config " + providerConfig!!)
			}

			// The provider is created only after the product configuration Single succeeds.
			BaronsProductConfig.getConfig(network, config.providerData.accessKey).map { cfg -> RadarProvider.Barons(cfg, config.providerData.accessKey, config.providerData.secretKey) }
		} else {
			Timber.d("Will create WSI RadarProvider")
			Single.just<RadarProvider>(RadarProvider.Wsi(network))
		}

		return radarProviderCreator.map { created -> LoadingResult("RadarProviderLoader", startMs, WeatherModule.RadarProviderApplier(module, created)) }.toObservable()
	}

	enum class ProviderName {
		BARON, WSI
	}
}
