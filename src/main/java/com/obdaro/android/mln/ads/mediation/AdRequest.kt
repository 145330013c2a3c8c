package com.obdaro.android.mln.ads.mediation

import android.content.Context

import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef

import rx.Observable
import rx.lang.kotlin.onError

import timber.log.Timber

/**
 * A request for an ad to an ad network. Note that there is a fixed taxonomy of ad types, but not
 * every ad network obviously implements every one of these types. Also, each ad type may require
 * additional special handling which many networks implement in different ways (we do this by using
 * additional interfaces like [AdResponse]. These types get put into a group
 * here as the ad manager should have uniform treatment for each request into each ad network
 */
@Suppress("RedundantVisibilityModifier")
sealed class AdRequest<AD: Any> {
    /**
     * Can optionally be used in the [AdMediator]
     */
    class SafeAdRequest<AD: Any>(
            val request: AdRequest<AD>
    ) : AdRequest<AD>() {
        /**
         * Volatile because the flag is set on whichever thread delivers the error and read on the
         * subscribing thread.
         */
        @Volatile
        var failed: Boolean = false

        override fun toString(): String {
            return "<SafeAdRequest of $request>"
        }

        /**
         * Once the wrapped request errors, this wrapper emits nothing for the rest of its life, so
         * a broken network is skipped on later waterfalls.
         */
        override fun requestAd(context: Context, targeting: AdTargeting): Observable<AD?> {
            // Held weakly so a pending deferred request does not keep the context alive.
            val contextRef: Context by CheckedWeakRef(context)
            // Deferred so the failed flag is read when subscribed
            return Observable.defer<AD?> {
                if (failed) {
                    Timber.d("Skipping request %s because it has failed before", request.javaClass.simpleName)
                    Observable.empty()
                } else {
                    // Ads can never crash the application
                    request.requestAd(contextRef, targeting)
                            .onError {
                                // Only errors set the flag; completing without an ad leaves the
                                // network eligible next time.
                                failed = true
                            }
                            .onErrorResumeNext(Observable.empty<AD?>())
                }
            }
        }

    }

    abstract class Video : AdRequest<AdResponse.Video>()

    abstract class Banner : AdRequest<AdResponse.Banner>()

    abstract class Rectangle : AdRequest<AdResponse.Rectangle>()

    abstract class Stream : AdRequest<AdResponse.Stream>()

    abstract class AppOpen : AdRequest<AdResponse.AppOpen>()

    /**
     * Request an ad from the ad provider
     * @return an observable that completes or returns an error if ads are not available
     */
    abstract fun requestAd(context: Context, targeting: AdTargeting): Observable<AD?>
}
