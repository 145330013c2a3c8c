/*
 * Requests a banner ad: the builder's createRequestWithA9 result for the banner slot is
 * flat-mapped into PublisherAdView emissions from DfpAdViewOnSubscribe. Each view is wrapped in a
 * Response that forwards host lifecycle calls to it. The ad unit id doubles as the response's
 * debug id, and the rotation delay is passed through unchanged.
 */
package com.obdaro.android.mln.ads.mediation.dfp

import android.content.Context
import android.view.View

import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.networks.dfp.requests.DfpAdViewOnSubscribe
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef

import rx.Observable

class DfpBannerRequest(private val adUnitId: String, private val builder: DfpAdNetwork.RequestBuilder, private val rotationDelay: Int) : AdRequest.Banner() {

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Banner?> {
        // The deferred ad view creation only holds the context weakly
        val contextRef by CheckedWeakRef(context)
        // The slot and size here match the AdSize.BANNER used for the view below, so the request
        // and the view describe the same slot.
        val request = builder.createRequestWithA9(SlotId.BANNER, AdSize.BANNER, context, targeting)
        return request.flatMapObservable {
            DfpAdViewOnSubscribe.create(contextRef, adUnitId, AdSize.BANNER, it)
        }.map { Response(it, adUnitId, rotationDelay) }
    }

    /**
     * Keeps no state besides the view: adView returns it, and each lifecycle method calls the
     * matching PublisherAdView method.
     */
    class Response(private val publisherView: PublisherAdView, override val debugId: String, override val bannerRotationDelay: Int) : AdResponse.Banner {

        override val adView: View
            get() = publisherView

        override fun onResume() {
            publisherView.resume()
        }

        override fun onPause() {
            publisherView.pause()
        }

        override fun onDestroy() {
            publisherView.destroy()
        }
    }

}
