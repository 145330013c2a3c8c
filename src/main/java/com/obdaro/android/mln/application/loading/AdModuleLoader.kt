/*
 * Builds the ad module during app loading from a remote ad configuration. It first decides whether
 * to fetch a configuration: it falls back to the empty configuration when the AD_CONFIG_HOST
 * setting is missing, ads are disabled in advanced settings, or AdConfiguration.create returns
 * null. That configuration Single is zipped with the elapsed-load time. The zip then builds an
 * AdManager with one header-bidding factory and five mediation network factories. The result is
 * wrapped in an AdModule and emitted as a single LoadingResult whose applier carries the module.
 */
package com.obdaro.android.mln.application.loading

import android.content.Context

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.constants.HeaderNetworkType
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.ads.headerbid.a9.A9HeaderNetwork
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.dfp.DfpAdNetwork
import com.obdaro.android.mln.ads.mediation.facebook.FacebookAdNetwork
import com.obdaro.android.mln.ads.mediation.mln.MlnAdNetwork
import com.obdaro.android.mln.ads.mediation.nativo.NativoAdNetwork
import com.obdaro.android.mln.ads.mediation.vast.VastAdNetwork
import com.obdaro.android.mln.app.injection.AdModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.tester.AdvancedSettingsFragment
import com.obdaro.mlndata.content.SettingRetriever
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef

import rx.Observable
import rx.Single
import rx.functions.Func2

object AdModuleLoader {

	@JvmStatic
	fun loader(context: Context, settings: SettingRetriever): Observable<LoadingResult> {
		val network = MobileLocalNews.getNetworkService()
		val appId = MobileLocalNews.getAppId()

		// Single.just evaluates its argument right away, so the elapsed time is taken when
		// loader() is called, not when the result is subscribed.
		val elapsedMs = Single.just(AppLoadingActivity.getElapsedMs())

		var configHost = settings.getSettingForKey("AD_CONFIG_HOST").orNull()

		val adConfig = if (configHost != null) {
			// The advanced-settings switch overrides a configured host by clearing it, which
			// routes the branch below to the empty configuration.
			if (AdvancedSettingsFragment.shouldDisableAds(MobileLocalNews.getSharedPreferences(context))) {
				configHost = null
			}
			if (configHost != null) {
				AdConfiguration.create(network, configHost, appId) ?: Single.just(AdConfiguration.EMPTY_CONFIGURATION)
			} else {
				Single.just(AdConfiguration.EMPTY_CONFIGURATION)
			}
		} else {
			Single.just(AdConfiguration.EMPTY_CONFIGURATION)
		}

		// The Context is read through the CheckedWeakRef delegate each time contextRef is used,
		// which here is when the zip function builds the A9 factory.
		val contextRef: Context by CheckedWeakRef(context)
		// zip emits only after both Singles succeed. An error from the configuration fetch is not
		// handled here and reaches the subscriber.
		return Single.zip(elapsedMs, adConfig, Func2 { start: Long, configuration: AdConfiguration ->
					val manager = AdManager.create(configuration) {
						headerFactories[HeaderNetworkType.A9] = A9HeaderNetwork.Factory(contextRef, BuildConfig.TEST_MODE)
						networkFactories[NetworkType.MLN] = MlnAdNetwork.Factory(network)
						networkFactories[NetworkType.DFP] = DfpAdNetwork.Factory(settings)
						networkFactories[NetworkType.FACEBOOK] = FacebookAdNetwork.FACTORY
						networkFactories[NetworkType.NATIVO] = NativoAdNetwork.FACTORY
						networkFactories[NetworkType.VAST] = VastAdNetwork.Factory()
					}
					val adModule = AdModule(configuration, manager)
					// The class's simple name, AdModuleLoader, serves as the result's tag.
					LoadingResult(AdModuleLoader::class.java.simpleName, start, AdModuleApplier(adModule))
				})
				.toObservable()
	}
}
