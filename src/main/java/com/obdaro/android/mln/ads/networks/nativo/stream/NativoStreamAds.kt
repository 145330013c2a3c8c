/*
 * Shows a Nativo sponsored ad on the shared stream ad card. The presenter factory accepts every
 * NativoStreamData and wraps it in a CardAdPresenter. The view holder factory inflates the card
 * layout and inverts it when built for full-span cells.
 */
package com.obdaro.android.mln.ads.networks.nativo.stream

import android.view.View

import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.networks.nativo.NativoStreamData
import com.obdaro.android.mln.ads.views.stream.AdCardViewHolder
import com.obdaro.android.mln.ads.views.stream.CardAdPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class NativoStreamAdPresenter(data: NativoStreamData) : CardAdPresenter(data.ad) {
    companion object {
        @JvmField
        val FACTORY = object : StreamAdapter.PresenterFactory<NativoStreamData, CardAdPresenter.View, NativoStreamAdPresenter> {
            override fun createPresenter(data: NativoStreamData) = NativoStreamAdPresenter(data)

            // Every Nativo item is accepted, whatever its width, because NativoStreamData has no
            // wide flag.
            override fun canCreate(data: NativoStreamData) = true
        }
    }
}

/**
 * A Nativo ad in a stream; full-span cells are inverted.
 */
class NativoStreamAdViewHolder(itemView: View, invert: Boolean)
    : AdCardViewHolder<CardAdPresenter.View, NativoStreamAdPresenter>(itemView, invert), CardAdPresenter.View {
    companion object {
        @JvmStatic
        fun factory(fullSpan: Boolean) = Factory(R.layout.stream_ad_card, fullSpan, ::NativoStreamAdViewHolder)
    }
}
