/*
 * Wraps the load of one DFP native content ad in an Rx Observable that emits the ad and then
 * completes. The companion create runs subscribe and unsubscribe on the Android main thread. call
 * reads the weakly held context and completes empty if it has been cleared. Otherwise it builds an
 * AdLoader that asks for portrait images and allows multiple images, and it sends both the loaded
 * ad and any load failure to one EmittingListener. No unsubscribe hook is registered, so the
 * listener keeps its reference to the subscriber until the loader calls back.
 */
package com.obdaro.android.mln.ads.networks.dfp.requests

import android.content.Context
import com.obdaro.android.mln.ads.networks.dfp.DFPAdRequestException
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.NativeContentAd
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.observers.SafeSubscriber

class DfpNativeContentAdOnSubscribe(
        context : Context,
        private val adUnitId : String,
        private val adRequest: PublisherAdRequest
) : Observable.OnSubscribe<NativeContentAd> {

    private val contextRef: Context? by WeakRef(context)

    companion object {
        fun create(
                context: Context,
                adUnitId: String,
                adRequest: PublisherAdRequest
        ) : Observable<NativeContentAd> = Observable
                .create(DfpNativeContentAdOnSubscribe(context, adUnitId, adRequest))
                .subscribeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(AndroidSchedulers.mainThread())
    }

    override fun call(subscriber: Subscriber<in NativeContentAd>?) {
        val safeSubscriber = SafeSubscriber(subscriber)

        val context = contextRef
        if (context == null) {
            safeSubscriber.onCompleted()
            return
        }

        // One object serves as both the content-ad listener and the general AdListener, so success
        // and failure report to the same subscriber.
        val emittingListener = EmittingListener(safeSubscriber)

        AdLoader.Builder(context, adUnitId)
                .forContentAd(emittingListener)
                .withAdListener(emittingListener)
                .withNativeAdOptions(
                        NativeAdOptions.Builder()
                                .setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
                                .setRequestMultipleImages(true)
                                .build()
                )
                .build()
                .loadAd(adRequest)
    }

    /**
     * The subscriber passed in is the SafeSubscriber, so a second terminal event from the loader
     * is ignored.
     */
    private class EmittingListener(val subscriber: Subscriber<NativeContentAd>)
        : AdListener(), NativeContentAd.OnContentAdLoadedListener {
        override fun onContentAdLoaded(ad: NativeContentAd) {
            subscriber.onNext(ad)
            subscriber.onCompleted()
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            super.onAdFailedToLoad(errorCode)
            // Codes that fromCode maps to null end the stream without an error, so subscribers see
            // an empty completion rather than a failure.
            DFPAdRequestException.fromCode(errorCode)
                    ?.also {
                        subscriber.onError(it)
                    }
                    ?: subscriber.onCompleted()
        }
    }
}
