package com.obdaro.android.mln.ads.mediation

import android.content.Context

import java.util.concurrent.TimeUnit

import rx.Observable

import timber.log.Timber

/**
 * Request ads against a waterfall
 */
class AdMediator<AD: Any>(
        val waterfall: List<AdRequest<AD>>,
        val targeting: AdTargeting,
        private val crashOnFailure: Boolean = false
) {
    /**
     * Each request runs only if every earlier one emitted nothing; the first ad ends the chain,
     * and an empty result means no network filled.
     */
    fun request(context: Context): Observable<AD?> {
        // With crashOnFailure, errors from any network propagate to the subscriber instead of
        // being swallowed.
        val waterfall = if (crashOnFailure) {
            waterfall
        } else {
            shutoffOnErrorWaterfall
        }
        Timber.d("Requesting ad against waterfall %s (crashOnFailure=%B) %s", this.waterfall, crashOnFailure, targeting)
        return waterfall.fold(Observable.empty<AD?>(), { request: Observable<AD?>, nextRequest: AdRequest<AD> ->
            request
                    // Only continue when the previous request had no ad
                    .switchIfEmpty(Observable.defer<AD?> {
                        Timber.v("Requesting ad from %s", nextRequest)
                        nextRequest.requestAd(context, targeting)
                                .timeout(DEFAULT_ADAPTER_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                                .onErrorResumeNext { if (crashOnFailure) Observable.error(it) else Observable.empty() }
                    })
        })
                // We got an ad
                .doOnNext {
                    Timber.d("Received ad %s", it)
                }
                // The complete waterfall has finished
                .doOnCompleted {
                    Timber.d("Mediation chain completed")
                }
    }


    /**
     * Lazy so the wrappers, and their failed flags, are created once and shared across every
     * request call.
     */
    private val shutoffOnErrorWaterfall: List<AdRequest<AD>> by lazy {
        waterfall.map { AdRequest.SafeAdRequest(it) }
    }

    companion object {
        /**
         * Each network gets ten seconds before it is passed over (with crashOnFailure, its request
         * errors out).
         */
        const val DEFAULT_ADAPTER_TIMEOUT_MILLIS = 10_000L
        const val NO_SELECTION_WAIT_SECONDS = 25
    }
}
