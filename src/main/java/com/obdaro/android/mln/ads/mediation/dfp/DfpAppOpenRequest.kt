/*
 * Turns the targeting into a DFP request and loads one custom template ad with it on the main
 * thread through AdLoader, then wraps the result in Response. The loader's callbacks drive an
 * Observable. A loaded ad is emitted and then completed, a no-fill completes empty, and other
 * failures become errors. Response reads the image and call-to-action assets and forwards clicks
 * and impressions to the ad.
 */
package com.obdaro.android.mln.ads.mediation.dfp

import android.content.Context

import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.networks.dfp.DFPAdRequestException
import com.obdaro.android.tools.picasso.CompletablePicassoFetch
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef

import rx.Completable
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Requests the app-open ad: a DFP native custom template ad with an image and a call to action.
 * Ads without an image are dropped, since the app-open screen shows nothing else.
 */
class DfpAppOpenRequest(
    private val adUnitId: String,
    private val requestBuilder: DfpAdNetwork.RequestBuilder,
    private val templateId: String
) : AdRequest.AppOpen() {

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.AppOpen?> {
        val contextRef by CheckedWeakRef(context)
        return requestBuilder.createRequest(context, targeting)
            .flatMapObservable { request ->
                Observable.create<NativeCustomTemplateAd> { subscriber ->
                    val listener = object : AdListener(), NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener {
                        override fun onCustomTemplateAdLoaded(ad: NativeCustomTemplateAd) {
                            subscriber.onNext(ad)
                            subscriber.onCompleted()
                        }

                        override fun onAdFailedToLoad(errorCode: Int) {
                            // fromCode gives null for no fill, so that case completes without an
                            // item instead of failing.
                            DFPAdRequestException.fromCode(errorCode)?.let { subscriber.onError(it) } ?: subscriber.onCompleted()
                        }
                    }
                    // The one listener is registered both as the template listener and as the ad
                    // listener, so it hears of the loaded ad and of failures alike.
                    AdLoader.Builder(contextRef, adUnitId)
                        .forCustomTemplateAd(templateId, listener, null)
                        .withAdListener(listener)
                        .build()
                        .loadAd(request)
                }.subscribeOn(AndroidSchedulers.mainThread())
            }
            .filter { it.getImage(IMAGE_ASSET)?.uri != null }
            .map(::Response)
    }

    class Response(private val ad: NativeCustomTemplateAd) : AdResponse.AppOpen {
        /**
         * Precondition: the ad has an image with a URI, which the filter in requestAd ensures.
         */
        override val imageUrl: String = ad.getImage(IMAGE_ASSET).uri.toString()

        override val callToAction: String = ad.getText(CALL_TO_ACTION_ASSET)?.toString() ?: ""

        /**
         * A click anywhere but a named asset counts as a click on the image.
         */
        override fun handleClick(context: Context, clickedComponent: String?) {
            ad.performClick(clickedComponent ?: IMAGE_ASSET)
        }

        override fun recordImpression(context: Context) {
            ad.recordImpression()
        }

        override fun onPrefetchAdContent(): Completable = CompletablePicassoFetch.fetch(imageUrl)
    }

    companion object {
        /**
         * Asset names are looked up by name on the template ad, so they must match the template's
         * own asset names.
         */
        const val IMAGE_ASSET = "Image"
        const val CALL_TO_ACTION_ASSET = "CallToAction"
    }
}
