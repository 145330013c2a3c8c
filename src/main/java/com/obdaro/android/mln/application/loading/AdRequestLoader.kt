/*
 * Requests the app-open and front-page ads in parallel while the app loads. Each request is
 * converted into an AdUpdater, and any failure is replaced by AdUpdater.EMPTY so the zip always
 * completes. The zipped LoadingResult's applier pushes both updaters into the AdModule when the
 * loading activity applies it.
 */
package com.obdaro.android.mln.application.loading

import android.content.Context
import android.location.Location

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.mediation.AdMediator
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.app.injection.AdModule
import com.obdaro.android.mln.app.injection.AdModule.AdUpdater

import rx.Observable
import rx.Single
import rx.functions.Func1

object AdRequestLoader {
	private val TAG = "AdRequestLoader"

	@JvmStatic
	fun create(context: Context, location: Location, adModule: AdModule): Observable<LoadingResult> {
		val manager = adModule.manager
		val appOpen = requestApplier(manager.createNativeMediator(ContextId.APP_OPEN, AdTargeting.appOpen(location)), "APP_OPEN", context, appOpenConverter)
		val frontPage = requestApplier(manager.createStreamMediator(ContextId.FRONT_PAGE, AdTargeting.frontpage(location)), "FRONT_PAGE", context, frontPageConverter)
		// Single.defer invokes startTimeCallable at subscription rather than at create().
		return Single.zip(Single.defer(startTimeCallable),
				appOpen,
				frontPage,
				{ start: Long, appOpenUpdater: AdUpdater, frontPageUpdater: AdUpdater ->
					val logTag = StringBuilder()
					logTag.append(TAG)
					// The tag records which requests produced an updater. For example, a failed
					// app-open request with a successful front page gives
					// "AdRequestLoader-FRONT_PAGE".
					if (appOpenUpdater != AdUpdater.EMPTY)
						logTag.append("-APP_OPEN")
					if (frontPageUpdater != AdUpdater.EMPTY)
						logTag.append("-FRONT_PAGE")

					val applier = object : LoadingResult.Applier {
						// Updaters are applied only when the activity applies the result, app-open
						// before front page.
						override fun applyLoadingResult(activity: AppLoadingActivity) {
							appOpenUpdater.apply(adModule)
							frontPageUpdater.apply(adModule)
						}
					}

					LoadingResult(logTag.toString(), start, applier)
				}).toObservable()
	}

	/**
	 * The chain is: request, convert to Single, flatMap through flatMapFunc(), then map with the
	 * converter. Logging runs on both success and error before the error is swallowed.
	 */
	private fun <AD : Any> requestApplier(mediator: AdMediator<AD>, name: String, context: Context, converter: ((AD) -> AdUpdater)?): Single<AdUpdater> {
		return mediator.request(context)
				.toSingle()
				.flatMap(flatMapFunc())
				.map(converter?.let {
					Func1<AD, AdModule.AdUpdater> { ad ->
						it.invoke(ad)
					}
				})
				.doOnSuccess(RequestApplierSuccessAction(name))
				.doOnError(RequestApplierErrorAction(name))
				.onErrorResumeNext(Single.just(AdUpdater.EMPTY))
	}
}
