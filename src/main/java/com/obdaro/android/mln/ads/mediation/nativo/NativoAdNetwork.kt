/*
 * Maps configured Nativo sections onto stream contexts. createStreamRequest finds the
 * configuration key whose parsed ContextId is the one asked for and builds a SectionRequest for
 * that key's URL. The request asks the Nativo SDK to prefetch an ad for the section on the main
 * thread and emits it as a Response. Response fills the card fields from the ad's data and
 * registers the shown view with the SDK until it is hidden. FACTORY builds the network from a
 * Nativo entry of the ad configuration.
 */
package com.obdaro.android.mln.ads.mediation.nativo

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
import com.obdaro.android.mln.ads.networks.nativo.NativoStreamData
import com.obdaro.android.mln.ads.views.stream.CardAd
import com.ixrotor.android.mln.streams.adapter.StreamData

import net.nativo.sdk.NativoSDK
import net.nativo.sdk.NtvAdData
import net.nativo.sdk.NtvAdListener

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

/**
 * Nativo sponsored content in streams: each context with a section URL in the configuration
 * (keyed by its json name, e.g. "frontPage") gets stream ads from that section.
 */
class NativoAdNetwork(private val sectionUrls: Map<String, String>) : AdNetwork.Stream {

    override fun createStreamRequest(contextId: ContextId): AdRequest.Stream? =
        sectionUrls.entries.firstOrNull { ContextId.parse(it.key) == contextId }?.value
            ?.let { sectionUrl -> SectionRequest(sectionUrl) }
            ?: run {
                Timber.d("No Nativo section for %s", contextId)
                null
            }

    override fun toString(): String = "NativoAdNetwork(${sectionUrls.keys})"

    /**
     * A section without an ad ends empty.
     */
    class SectionRequest(private val sectionUrl: String) : AdRequest.Stream() {
        override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Stream?> =
            Observable.create<AdResponse.Stream?> { subscriber ->
                NativoSDK.getSDK().prefetchAdForSection(context, sectionUrl, object : NtvAdListener {
                    override fun onAdLoaded(ad: NtvAdData) {
                        subscriber.onNext(Response(sectionUrl, ad))
                        subscriber.onCompleted()
                    }

                    // Every reported failure completes empty, whatever its reason, so a Nativo
                    // miss never turns into an error.
                    override fun onAdFailed(sectionUrl: String?, reason: String?) {
                        Timber.d("No Nativo ad for %s: %s", sectionUrl, reason)
                        subscriber.onCompleted()
                    }
                })
            }.subscribeOn(AndroidSchedulers.mainThread())

        override fun toString(): String = "NativoSectionRequest($sectionUrl)"
    }

    class Response(private val sectionUrl: String, private val ad: NtvAdData) : AdResponse.Stream, CardAd {
        override val imageUrl: String? get() = ad.previewImageURL
        override val headline: CharSequence? get() = ad.title
        override val body: CharSequence? get() = ad.previewText
        override val callToAction: CharSequence? get() = null
        override val advertiser: CharSequence? get() = ad.authorName

        /**
         * The view last registered with the SDK, kept so onHidden can unregister that same view.
         */
        private var view: View? = null

        /**
         * The stream key joins the section URL and the ad title, e.g. nativo-<section>-Title, so
         * two ads with the same title in one section share a key.
         */
        override fun getStreamData(wideLayout: Boolean): StreamData = NativoStreamData(this, "nativo-$sectionUrl-${ad.title}")

        override fun onShown(view: View) {
            this.view = view
            NativoSDK.getSDK().registerAdView(view, ad)
        }

        override fun onHidden() {
            view?.let { NativoSDK.getSDK().unregisterAdView(it) }
            view = null
        }
    }

    companion object {
        @JvmField
        val FACTORY: AdManager.NetworkFactory = object : AdManager.NetworkFactory {
            override fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork =
                NativoAdNetwork((networkConfig as? AdNetworkConfig.Nativo
                    ?: error("Unable to create Nativo network from config $networkConfig")).sectionUrls)
        }
    }
}
