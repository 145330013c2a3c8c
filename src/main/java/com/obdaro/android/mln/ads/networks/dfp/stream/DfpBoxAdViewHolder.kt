/*
 * Shows a DFP native content ad on the shared stream ad card. The card's image, headline, body,
 * call-to-action and footer views are registered with the NativeContentAdView once, and the
 * presenter then passes the ad in through setNativeAd. The two factories share one layout and
 * differ only in whether the card is inverted.
 */
package com.obdaro.android.mln.ads.networks.dfp.stream

import android.view.View

import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.views.stream.AdCardViewHolder
import com.google.android.gms.ads.formats.NativeContentAd
import com.google.android.gms.ads.formats.NativeContentAdView
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError

/**
 * A DFP native content ad as a stream box: a tile in a grid, or a full-span (inverted) card.
 */
class DfpBoxAdViewHolder(itemView: View, invert: Boolean)
    : AdCardViewHolder<DfpBoxAdPresenter.View, DfpBoxAdPresenter>(itemView, invert), DfpBoxAdPresenter.View {

    /**
     * The registration runs at construction, so it is in place before any setNativeAd call binds
     * an ad's assets to these views.
     */
    private val contentAdView: NativeContentAdView = itemView.findViewWithError<NativeContentAdView>(R.id.dfp_content_ad_view).also {
        it.imageView = imageView
        it.headlineView = title
        it.bodyView = description
        it.callToActionView = callToActionText
        it.advertiserView = footer
    }

    override fun setNativeAd(ad: NativeContentAd) {
        contentAdView.setNativeAd(ad)
    }

    companion object {
        @JvmField
        val TILE_FACTORY = Factory(R.layout.stream_ad_dfp_content, false, ::DfpBoxAdViewHolder)

        @JvmField
        val FULL_SPAN_FACTORY = Factory(R.layout.stream_ad_dfp_content, true, ::DfpBoxAdViewHolder)
    }
}
