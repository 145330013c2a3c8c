package com.obdaro.android.mln.ads.networks.facebook

import android.view.View

import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.views.stream.AdCardViewHolder
import com.obdaro.android.mln.ads.views.stream.CardAd
import com.obdaro.android.mln.ads.views.stream.CardAdPresenter
import com.obdaro.android.mln.ads.views.stream.WidthPresenterFactory
import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * A Facebook native ad in a stream, wide (full span) or not (a tile).
 */
class FacebookStreamData(val ad: CardAd, private val wide: Boolean) : StreamData, StreamData.Spannable {
    /**
     * The id follows the ad object, not its content. For example, identity hash 1234 and wide
     * gives "facebook-1234-wide". The suffix keeps the wide and narrow items of one ad apart.
     */
    override val id: String = "facebook-" + System.identityHashCode(ad) + if (wide) "-wide" else ""

    override fun isWide(): Boolean = wide
}

class FacebookStreamAdPresenter(data: FacebookStreamData) : CardAdPresenter(data.ad) {
    class Factory(wide: Boolean)
        : WidthPresenterFactory<FacebookStreamData, CardAdPresenter.View, FacebookStreamAdPresenter>(wide, ::FacebookStreamAdPresenter)
}

/**
 * The box forms of the Facebook ad cell on the front page: a tile, or a full-span (inverted) card.
 */
object FacebookBoxAdViewHolder {
    /**
     * Tile cells are not inverted. Full-span cells are.
     */
    @JvmField
    val TILE_FACTORY = FacebookStreamAdViewHolder.factory(false)

    @JvmField
    val FULL_SPAN_FACTORY = FacebookStreamAdViewHolder.factory(true)
}

/**
 * A Facebook ad in a category stream; full-span cells are inverted.
 */
class FacebookStreamAdViewHolder(itemView: View, invert: Boolean)
    : AdCardViewHolder<CardAdPresenter.View, FacebookStreamAdPresenter>(itemView, invert), CardAdPresenter.View {
    /**
     * fullSpan is passed on as the invert flag, on the layout the other card ads share.
     */
    companion object {
        @JvmStatic
        fun factory(fullSpan: Boolean) = Factory(R.layout.stream_ad_card, fullSpan, ::FacebookStreamAdViewHolder)
    }
}
