/*
 * Defines the stream items, presenters and view holders for MLN native ads in two forms, box and
 * feed. A feed item always asks for the full width, and a box does not. Each presenter factory
 * accepts every item of its own data class and only calls the presenter constructor. The presenter
 * fills the card from the CardAd and reports the ad as shown or hidden. Box cells are never
 * inverted, while feed cells are inverted when their factory is built as full span.
 */
package com.obdaro.android.mln.ads.networks.mln.stream

import android.view.View

import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.views.stream.AdCardViewHolder
import com.obdaro.android.mln.ads.views.stream.CardAd
import com.obdaro.android.mln.ads.views.stream.CardAdPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * An MLN native ad in a stream: a box (a tile of the front page) or a feed item (full span in a
 * category stream).
 */
sealed class MlnStreamData(val ad: CardAd, adId: String, kind: String) : StreamData {
    /**
     * The kind keeps the ids of one ad apart: ad id 42 gives "mln-box-42" as a box and
     * "mln-feed-42" as a feed item.
     */
    override val id: String = "mln-$kind-$adId"

    class Box(ad: CardAd, adId: String) : MlnStreamData(ad, adId, "box")

    class Feed(ad: CardAd, adId: String) : MlnStreamData(ad, adId, "feed"), StreamData.Spannable {
        override fun isWide(): Boolean = true
    }
}

/**
 * Presents every item of its data class.
 */
private class AllPresenterFactory<DATA : MlnStreamData, PRESENTER : CardAdPresenter>(private val create: (DATA) -> PRESENTER)
    : StreamAdapter.PresenterFactory<DATA, CardAdPresenter.View, PRESENTER> {
    override fun createPresenter(data: DATA): PRESENTER = create(data)

    /**
     * There is no width check here, unlike WidthPresenterFactory, so every item of the data class
     * is accepted.
     */
    override fun canCreate(data: DATA): Boolean = true
}

class MlnBoxAdPresenter(data: MlnStreamData.Box) : CardAdPresenter(data.ad) {
    /**
     * Delegation lets one singleton object stand for the factory without repeating the
     * createPresenter and canCreate code.
     */
    object FACTORY : StreamAdapter.PresenterFactory<MlnStreamData.Box, CardAdPresenter.View, MlnBoxAdPresenter>
        by AllPresenterFactory(::MlnBoxAdPresenter)
}

class MlnFeedAdPresenter(data: MlnStreamData.Feed) : CardAdPresenter(data.ad) {
    object FACTORY : StreamAdapter.PresenterFactory<MlnStreamData.Feed, CardAdPresenter.View, MlnFeedAdPresenter>
        by AllPresenterFactory(::MlnFeedAdPresenter)
}

class MlnBoxAdViewHolder(itemView: View, invert: Boolean)
    : AdCardViewHolder<CardAdPresenter.View, MlnBoxAdPresenter>(itemView, invert), CardAdPresenter.View {
    /**
     * One factory is enough for boxes, because their cells are always tiles and never inverted.
     */
    object FACTORY : Factory<MlnBoxAdViewHolder>(R.layout.stream_ad_card, false, ::MlnBoxAdViewHolder)
}

class MlnFeedAdViewHolder(itemView: View, invert: Boolean)
    : AdCardViewHolder<CardAdPresenter.View, MlnFeedAdPresenter>(itemView, invert), CardAdPresenter.View {
    /**
     * Full-span feed ads are inverted.
     */
    class Factory(fullSpan: Boolean)
        : AdCardViewHolder.Factory<MlnFeedAdViewHolder>(R.layout.stream_ad_card, fullSpan, ::MlnFeedAdViewHolder)
}
