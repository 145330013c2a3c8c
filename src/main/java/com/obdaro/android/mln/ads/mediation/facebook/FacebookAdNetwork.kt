/*
 * Exposes one Facebook placement as a stream ad source, and only for the front page and category
 * contexts. StreamRequest loads a NativeAd on the main thread and emits it as a Response. Response
 * reads its text and image assets from the ad and ties the ad to the shown view for the SDK's own
 * click and impression tracking. FACTORY builds the network from a Facebook entry of the ad
 * configuration.
 */
package com.obdaro.android.mln.ads.mediation.facebook

import android.content.Context
import android.view.View

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.headerbid.HeaderNetwork
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdNetwork
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.networks.facebook.FacebookStreamData
import com.obdaro.android.mln.ads.views.stream.CardAd
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.NativeAd
import com.ixrotor.android.mln.streams.adapter.StreamData

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

/**
 * Facebook Audience Network: native ads in the front page and category streams, from one
 * placement.
 */
class FacebookAdNetwork(private val placementId: String) : AdNetwork.Stream {

    /**
     * Other contexts get null, meaning this network takes no part in them; the miss is only logged
     * at debug level.
     */
    override fun createStreamRequest(contextId: ContextId): AdRequest.Stream? = when (contextId) {
        ContextId.FRONT_PAGE, ContextId.CATEGORY -> StreamRequest(placementId)
        else -> {
            Timber.d("Unable to create Facebook stream request for %s", contextId)
            null
        }
    }

    override fun toString(): String = "FacebookAdNetwork($placementId)"

    class StreamRequest(private val placementId: String) : AdRequest.Stream() {

        /**
         * "No fill" ends empty; any other error fails the request. The SDK is used on the main
         * thread.
         */
        override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Stream?> =
            Observable.create<AdResponse.Stream?> { subscriber ->
                val nativeAd = NativeAd(context, placementId)
                nativeAd.setAdListener(object : AdListener {
                    override fun onError(ad: Ad, adError: AdError) {
                        // The failed ad is destroyed before anything is reported, whether the
                        // outcome is an empty result or an error.
                        ad.destroy()
                        if (adError.errorCode == AdError.NO_FILL_ERROR_CODE) subscriber.onCompleted()
                        else subscriber.onError(IllegalStateException("Facebook ad error ${adError.errorCode}: ${adError.errorMessage}"))
                    }

                    override fun onAdLoaded(ad: Ad) {
                        // Emits the outer nativeAd rather than the callback's Ad, since Response
                        // needs NativeAd's asset getters.
                        subscriber.onNext(Response(nativeAd))
                        subscriber.onCompleted()
                    }

                    override fun onAdClicked(ad: Ad) {
                        Timber.d("Facebook ad clicked %s", ad.placementId)
                    }

                    override fun onLoggingImpression(ad: Ad) {
                        Timber.d("Facebook ad impression %s", ad.placementId)
                    }
                })
                // loadAd comes after the listener is set, so every result reaches the subscriber.
                nativeAd.loadAd()
            }.subscribeOn(AndroidSchedulers.mainThread())

        override fun toString(): String = "FacebookStreamRequest($placementId)"
    }

    class Response(private val nativeAd: NativeAd) : AdResponse.Stream, CardAd {
        /**
         * These getters read the ad on each access, so they return whatever the loaded ad holds
         * when the card is bound.
         */
        override val imageUrl: String? get() = nativeAd.adCoverImage?.url
        override val headline: CharSequence? get() = nativeAd.adTitle
        override val body: CharSequence? get() = nativeAd.adBody
        override val callToAction: CharSequence? get() = nativeAd.adCallToAction
        override val advertiser: CharSequence? get() = nativeAd.adSocialContext

        override fun getStreamData(wideLayout: Boolean): StreamData = FacebookStreamData(this, wideLayout)

        /**
         * onShown and onHidden pair up: the ad is registered with the view that shows it and
         * released when that view goes away.
         */
        override fun onShown(view: View) = nativeAd.registerViewForInteraction(view)

        override fun onHidden() = nativeAd.unregisterView()
    }

    companion object {
        @JvmField
        val FACTORY: AdManager.NetworkFactory = object : AdManager.NetworkFactory {
            // A config of another type is a setup error and throws IllegalStateException through
            // error().
            override fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork =
                FacebookAdNetwork((networkConfig as? AdNetworkConfig.Facebook
                    ?: error("Unable to create Facebook network from config $networkConfig")).placement)
        }
    }
}
