/*
 * Requests a medium rectangle ad along the same path as the banner request, but with the rectangle
 * slot and size and no rotation delay or debug id. Each PublisherAdView that DfpAdViewOnSubscribe
 * emits is wrapped in a Response. That Response registers the view with BottomBannerBehavior as
 * soon as it is built and forwards lifecycle calls to it.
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
import com.ixrotor.android.mln.views.behavior.BottomBannerBehavior

import rx.Observable

class DfpRectangleRequest(private val adUnitId: String, private val builder: DfpAdNetwork.RequestBuilder) : AdRequest.Rectangle() {

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Rectangle?> {
        // The deferred ad view creation only holds the context weakly
        val contextRef by CheckedWeakRef(context)
        return builder
            .createRequestWithA9(SlotId.RECTANGLE, AdSize.MEDIUM_RECTANGLE, context, targeting)
            .toObservable()
            .flatMap {
                DfpAdViewOnSubscribe.create(contextRef, adUnitId, AdSize.MEDIUM_RECTANGLE, it)
            }
            .map(::Response)
    }

    class Response(private val publisherView: PublisherAdView) : AdResponse.Rectangle {
        init {
            // Runs in the constructor, so the view is passed to dodgeThisView before any caller
            // can read adView.
            BottomBannerBehavior.dodgeThisView(publisherView)
        }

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
