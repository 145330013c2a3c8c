package com.obdaro.android.mln.ads.networks.dfp.stream

import com.obdaro.android.mln.ads.views.stream.AdCardView
import com.obdaro.android.mln.ads.views.stream.WidthPresenterFactory
import com.google.android.gms.ads.formats.NativeContentAd
import com.ixrotor.android.mln.streams.adapter.ListPresenter

/**
 * Presents a DFP native content ad on a stream ad card. The DFP ad view tracks clicks and
 * impressions itself once it is given the ad.
 */
class DfpBoxAdPresenter(private val data: DfpAdStreamData) : ListPresenter<DfpBoxAdPresenter.View> {

    interface View : AdCardView {
        fun setNativeAd(ad: NativeContentAd)
    }

    override fun attachView(view: View) {
        // The image URL comes from the stream data. The text assets are read from the native ad
        // itself.
        val ad = data.nativeAd
        view.setImage(data.imageUrl)
        view.setHeadline(ad.headline)
        view.setBody(ad.body)
        view.setCallToAction(ad.callToAction)
        view.setAdvertiser(ad.advertiser)
        // Last, so the ad's tracking covers the filled-in views
        view.setNativeAd(ad)
    }

    /**
     * Nothing to release here, unlike CardAdPresenter, which calls onHidden when it detaches.
     */
    override fun detach() {
    }

    override fun getViewType(): Class<View> = View::class.java

    /**
     * Tile cells take only narrow items and full-span cells only wide ones.
     */
    class Factory(wide: Boolean) : WidthPresenterFactory<DfpAdStreamData, View, DfpBoxAdPresenter>(wide, ::DfpBoxAdPresenter)
}
