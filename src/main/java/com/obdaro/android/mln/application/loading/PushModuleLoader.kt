/*
 * Creates the push module lazily during app loading. The companion's create wraps a new loader in
 * Observable.defer, so the work in call() happens once per subscription. call() takes the start
 * time, requires the weakly held context, then maps PushModule.create's emissions into
 * LoadingResults tagged PushModuleLoader.
 */
package com.obdaro.android.mln.application.loading

import android.content.Context

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.warden.ContentWarden
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import rx.Observable
import rx.functions.Func0

/**
 * Implementing Func0 lets the instance itself be the factory passed to Observable.defer.
 */
class PushModuleLoader(context: Context, private val settings: SettingRetriever, private val warden: ContentWarden) : Func0<Observable<LoadingResult>> {

	/**
	 * The delegate makes this property nullable, so call() must check it.
	 */
	private var context by WeakRef(context)

	override fun call(): Observable<LoadingResult> {
		// Measured at subscription time because defer runs call() only then.
		val startMs = AppLoadingActivity.getElapsedMs()
		// If the context is null this throws. Observable.defer reports exceptions from its factory
		// as onError.
		val context = context ?: error("Context must be available to create push manager")
		val network = MobileLocalNews.getNetworkService()
		val appId = MobileLocalNews.getAppId()
		// Test builds register push under a fixed app id
		val configKey = if (BuildConfig.TEST_MODE) "1892" else appId
		return PushModule.create(context, configKey, network, settings, warden)
				.map { module -> LoadingResult(TAG, startMs, PushModuleApplier(module)) }
	}

	companion object {
		@JvmField
		val TAG = "PushModuleLoader"

		@JvmStatic
		fun create(context: Context, settings: SettingRetriever, warden: ContentWarden): Observable<LoadingResult> {
			return Observable.defer(PushModuleLoader(context, settings, warden))
		}
	}
}
