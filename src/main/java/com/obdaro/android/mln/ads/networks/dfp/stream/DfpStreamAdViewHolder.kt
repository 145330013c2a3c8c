/*
 * Renders a native content ad as a stream card. The constructor looks up each child view, builds
 * the ad disclaimer chip and registers the text and image views with the NativeContentAdView so
 * the ad SDK can link each view to its asset. A presenter then fills the card through one setter
 * per asset, and setNativeAd hands the ad itself to that registered view. setTint recolours both
 * the chip, which is shared with the headline text, and the card's foreground. The companion
 * factory inflates the layout and passes the invert flag through.
 */
package com.obdaro.android.mln.ads.networks.dfp.stream

import android.support.v7.widget.CardView
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.views.stream.StreamAdUtils
import com.obdaro.android.mln.application.MobileLocalNews
import com.google.android.gms.ads.formats.NativeContentAd
import com.google.android.gms.ads.formats.NativeContentAdView
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.StreamFooterViewGroup
import com.ixrotor.android.mln.views.utils.AppThemeTinter
import com.ixrotor.android.mln.views.utils.ChipTextSpan
import com.squareup.picasso.Picasso

/**
 * Each child view is looked up once and kept for the holder's lifetime, so binding a recycled
 * holder only rewrites its content.
 */
class DfpStreamAdViewHolder(itemView: View, invert: Boolean) : PresentableViewHolder<DfpBoxAdPresenter.View, DfpBoxAdPresenter>(itemView), DfpBoxAdPresenter.View, StreamTintHook.Tintable {
    private val cardView: CardView
    private val imageView: ImageView
    private val titleView: TextView
    private val descriptionView: TextView
    private val footerView: StreamFooterViewGroup
    private val callToActionView: TextView

    /**
     * The span object is kept so that setTint can recolour it after it has already been built into
     * the disclaimer text.
     */
    private val disclaimerBackground: ChipTextSpan
    /**
     * Built once per holder; setHeadline places it in front of every headline.
     */
    private val disclaimer: CharSequence

    private val dfpContentAd: NativeContentAdView

    init {
        // Each lookup fails fast with the resource entry name and the expected type, so a layout
        // that lacks a view or uses another class throws when the holder is created rather than on
        // bind.
        this.cardView = itemView.findViewById<View>(R.id.root_card) as? CardView
                ?: error("Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.root_card) + " and type " + CardView::class.java.simpleName)
        this.imageView = itemView.findViewById<View>(R.id.ad_image) as? ImageView
                ?: error("Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.ad_image) + " and type " + ImageView::class.java.simpleName)
        this.titleView = itemView.findViewById<View>(R.id.title) as? TextView
                ?: error("Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.title) + " and type " + TextView::class.java.simpleName)
        this.descriptionView = itemView.findViewById<View>(R.id.description) as? TextView
                ?: error("Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.description) + " and type " + TextView::class.java.simpleName)
        this.footerView = itemView.findViewById<View>(R.id.stream_footer) as? StreamFooterViewGroup
                ?: error("Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.stream_footer) + " and type " + StreamFooterViewGroup::class.java.simpleName)
        this.callToActionView = itemView.findViewById<View>(R.id.call_to_action) as? TextView
                ?: error("Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.call_to_action) + " and type " + TextView::class.java.simpleName)

        // The chip starts in the app theme colour, and setTint may replace it later.
        disclaimerBackground = StreamAdUtils.getAdChipBackground(context, MobileLocalNews.getAppThemeTinter().color)
        disclaimer = StreamAdUtils.setChipOnText(disclaimerBackground, context.getString(R.string.mln_ad_disclaimer))

        // Inversion touches only the card, text and footer views, not the image.
        if (invert) {
            StreamAdUtils.invertStreamAd(cardView, titleView, descriptionView, footerView, callToActionView)
        }

        dfpContentAd = itemView.findViewById<View>(R.id.dfp_content_ad_view) as? NativeContentAdView
                ?: error("Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.dfp_content_ad_view) + " and type " + NativeContentAdView::class.java.simpleName)

        // The footer stands in as the advertiser view, and the ad view is told which view shows
        // which asset.
        dfpContentAd.imageView = imageView
        dfpContentAd.headlineView = titleView
        dfpContentAd.bodyView = descriptionView
        dfpContentAd.callToActionView = callToActionView
        dfpContentAd.advertiserView = footerView
    }

    override fun setTint(tint: Int) {
        // The chip span lives inside the headline's text, so the title must be invalidated before
        // the new colour is drawn.
        disclaimerBackground.setBackgroundColor(tint)
        titleView.invalidate()

        AppThemeTinter(tint, false).tintForeground(cardView)
    }

    override fun setImage(imageUrl: String?) {
        // The placeholder shows while the image loads, and fit with centerCrop waits until the
        // view is measured, then scales the image to fill it and crops the overflow.
        Picasso.get()
                .load(imageUrl)
                .placeholder(R.drawable.image_placeholder)
                .fit()
                .centerCrop()
                .into(imageView)
    }

    override fun setCallToAction(callToAction: CharSequence?) {
        callToActionView.bindOrHide(callToAction) {
            text = it
        }
    }

    override fun setHeadline(headline: CharSequence?) {
        // The headline is prefixed with the ad disclaimer chip
        titleView.bindOrHide(headline) {
            // Example: the headline "Sale" becomes the chip, a space, then "Sale", all in one
            // spannable so the chip span is kept.
            text = SpannableStringBuilder().append(disclaimer, " ", it)
        }
    }

    override fun setBody(body: CharSequence?) {
        descriptionView.bindOrHide(body) {
            text = it
        }
    }

    override fun setAdvertiser(advertiser: CharSequence?) {
        // Unlike the other text setters, this assigns the value directly without bindOrHide.
        footerView.text = advertiser
    }

    override fun setNativeAd(ad: NativeContentAd) {
        // This reaches the ad view whose asset views were registered in the constructor.
        dfpContentAd.setNativeAd(ad)
    }

    companion object {
        @JvmStatic
        fun factory(invert: Boolean): ViewHolderFactory<DfpStreamAdViewHolder> = object : ViewHolderFactory<DfpStreamAdViewHolder> {
            // Inflating with attachToRoot false leaves attaching to the caller while the parent's
            // layout params still apply.
            override fun createViewHolder(parent: ViewGroup): DfpStreamAdViewHolder =
                    DfpStreamAdViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.stream_ad_dfp_content, parent, false), invert)
        }
    }
}
