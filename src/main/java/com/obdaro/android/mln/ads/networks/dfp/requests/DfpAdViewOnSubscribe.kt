/*
 * Wraps the load of one DFP banner in an Rx Observable that emits the loaded PublisherAdView and
 * then completes. The companion create runs both subscribe and unsubscribe on the Android main
 * thread, so the view is built, loaded and destroyed there. call holds the context only weakly and
 * completes empty if it is gone; otherwise it builds the view, registers an unsubscribe hook and a
 * listener, and then starts the load. AdViewReference settles ownership: whichever of load
 * success, load failure or unsubscribe consumes it first handles the view, and any later consumer
 * gets null.
 */
package com.obdaro.android.mln.ads.networks.dfp.requests

import android.content.Context
import com.obdaro.android.mln.ads.networks.dfp.DFPAdRequestException
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.add
import rx.observers.SafeSubscriber

class DfpAdViewOnSubscribe(
        context: Context,
        private val adUnitId: String,
        private val adSize: AdSize,
        private val adRequest: PublisherAdRequest
) : Observable.OnSubscribe<PublisherAdView> {

    private val contextRef: Context? by WeakRef(context)

    companion object {
        fun create(
                context: Context,
                adUnitId: String,
                adSize: AdSize,
                adRequest: PublisherAdRequest
        ): Observable<PublisherAdView> = Observable
                .create(DfpAdViewOnSubscribe(context, adUnitId, adSize, adRequest))
                .subscribeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(AndroidSchedulers.mainThread())
    }

    override fun call(subscriber: Subscriber<in PublisherAdView>) {
        // SafeSubscriber ignores events after the first terminal one, so a callback that arrives
        // after completion or error has no effect.
        val safeSubscriber = SafeSubscriber(subscriber)
        val context = contextRef
        if (context == null) {
            safeSubscriber.onCompleted()
            return
        }

        val adView = PublisherAdView(context).apply {
            setAdSizes(adSize)
            adUnitId = this@DfpAdViewOnSubscribe.adUnitId
        }
        val adViewRef = AdViewReference(adView)

        // Unsubscribing releases the view unless it was already handed out
        safeSubscriber.add { adViewRef.consume()?.destroy() }

        // The listener is attached before loadAd so that no load callback is missed.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // On success the subscriber takes ownership of the view; if an unsubscribe already
                // consumed it, nothing is emitted.
                adViewRef.consume()?.let {
                    safeSubscriber.onNext(it)
                    safeSubscriber.onCompleted()
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // A failure always destroys the view, unless an unsubscribe already did.
                adViewRef.consume()?.destroy()
                // If fromCode gives null for this code, the stream completes empty instead of
                // failing.
                DFPAdRequestException.fromCode(errorCode)
                        ?.also {
                            safeSubscriber.onError(it)
                        }
                        ?: safeSubscriber.onCompleted()
            }
        }
        adView.loadAd(adRequest)
    }

    internal class AdViewReference(private var adView: PublisherAdView?) {
        /**
         * Returns the held view once and then clears it. For example, after success hands the view
         * out, a later unsubscribe finds null and destroys nothing.
         */
        fun consume() = adView.also { adView = null }
    }
}
