package com.obdaro.android.mln.ads.views.stream

import android.support.annotation.ColorInt
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.obdaro.android.mln.R
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.StreamFooterViewGroup
import com.ixrotor.android.mln.views.utils.AppThemeTinter
import com.squareup.picasso.Picasso

/**
 * The assets a stream ad card shows.
 */
interface AdCardView {
    fun setImage(imageUrl: String?)
    fun setCallToAction(callToAction: CharSequence?)
    fun setHeadline(headline: CharSequence?)
    fun setBody(body: CharSequence?)
    fun setAdvertiser(advertiser: CharSequence?)
}

/**
 * A native ad as a stream card shows it. The network tracks it through [onShown] and [onHidden].
 */
interface CardAd {
    val imageUrl: String?
    val headline: CharSequence?
    val body: CharSequence?
    val callToAction: CharSequence?
    val advertiser: CharSequence?

    /**
     * The card shows the ad in this view from now on: clicks on it go to the ad, and the
     * impression counts.
     */
    fun onShown(view: View)

    /**
     * Ends the tracking that onShown started. CardAdPresenter calls it on detach.
     */
    fun onHidden()
}

/**
 * Sets only the visible assets. Tracking starts separately, through CardAd.onShown.
 */
fun AdCardView.show(ad: CardAd) {
    setImage(ad.imageUrl)
    setHeadline(ad.headline)
    setBody(ad.body)
    setCallToAction(ad.callToAction)
    setAdvertiser(ad.advertiser)
}

/**
 * Presents a [CardAd] on an ad card.
 */
open class CardAdPresenter(private val ad: CardAd) : ListPresenter<CardAdPresenter.View> {

    interface View : AdCardView {
        val adView: android.view.View
    }

    /**
     * The assets are set first and onShown comes after, so the network is handed a filled-in view.
     */
    override fun attachView(view: View) {
        view.show(ad)
        ad.onShown(view.adView)
    }

    /**
     * Each attach is paired with onHidden here, so a recycled cell stops tracking its old ad
     * before it shows another.
     */
    override fun detach() {
        ad.onHidden()
    }

    override fun getViewType(): Class<View> = View::class.java
}

/**
 * Presents the ad items of one width: tile cells take the narrow items, full-span cells the wide.
 */
open class WidthPresenterFactory<DATA : StreamData.Spannable, VIEW, PRESENTER : ListPresenter<VIEW>>(
    private val wide: Boolean,
    private val create: (DATA) -> PRESENTER
) : StreamAdapter.PresenterFactory<DATA, VIEW, PRESENTER> {

    override fun createPresenter(data: DATA): PRESENTER = create(data)

    /**
     * Every Spannable item matches exactly one of the two width factories: wide items go to
     * full-span cells, narrow items to tiles.
     */
    override fun canCreate(data: DATA): Boolean = data.isWide() == wide
}

/**
 * A stream ad cell on the ad card layout: the "Ad" chip before the headline, the image, body,
 * call to action and advertiser; an inverted card is dark. The chip takes the stream's tint.
 */
open class AdCardViewHolder<VIEW, PRESENTER : ListPresenter<VIEW>>(itemView: View, invert: Boolean)
    : PresentableViewHolder<VIEW, PRESENTER>(itemView), AdCardView, StreamTintHook.Tintable {

    private val card: CardView = itemView.findViewWithError(R.id.root_card)
    protected val imageView: ImageView = itemView.findViewWithError(R.id.ad_image)
    protected val title: TextView = itemView.findViewWithError(R.id.title)
    protected val description: TextView = itemView.findViewWithError(R.id.description)
    protected val footer: StreamFooterViewGroup = itemView.findViewWithError(R.id.stream_footer)
    protected val callToActionText: TextView = itemView.findViewWithError(R.id.call_to_action)

    /**
     * One chip span per cell. setTint recolors this same span in place.
     */
    private val chip = StreamAdUtils.getAdChipBackground(itemView.context,
        ContextCompat.getColor(itemView.context, R.color.stream_ad_chip))
    /**
     * The chip text is built once per cell and put in front of every headline the cell shows.
     */
    private val chipText = StreamAdUtils.setChipOnText(chip, itemView.context.getString(R.string.mln_ad_disclaimer))

    /**
     * onShown receives the whole cell, so clicks anywhere on the card go to the ad.
     */
    val adView: View get() = itemView

    init {
        // Inversion is fixed when the cell is created, so a holder stays either a tile or a dark
        // full-span card.
        if (invert) StreamAdUtils.invertStreamAd(card, title, description, footer, callToActionText)
    }

    override fun setTint(@ColorInt tint: Int) {
        // The title's text holds this span, so the title is invalidated to redraw the chip in the
        // new color.
        chip.setBackgroundColor(tint)
        title.invalidate()
        AppThemeTinter(tint, false).tintForeground(card)
    }

    override fun setImage(imageUrl: String?) {
        imageView.bindOrHide(imageUrl) { Picasso.get().load(it).fit().centerCrop().into(this) }
    }

    override fun setCallToAction(callToAction: CharSequence?) {
        callToActionText.bindOrHide(callToAction) { text = it }
    }

    override fun setHeadline(headline: CharSequence?) {
        // The title shows the disclaimer chip, a space, and then the headline.
        title.bindOrHide(headline) { text = SpannableStringBuilder(chipText).append(' ').append(it) }
    }

    override fun setBody(body: CharSequence?) {
        description.bindOrHide(body) { text = it }
    }

    override fun setAdvertiser(advertiser: CharSequence?) {
        // Unlike the other assets, the advertiser is set even when it is null.
        footer.text = advertiser
    }

    /**
     * Makes cells of one kind from a layout; full-span cells are inverted.
     */
    open class Factory<VH : RecyclerView.ViewHolder>(
        private val layout: Int,
        private val invert: Boolean,
        private val create: (View, Boolean) -> VH
    ) : ViewHolderFactory<VH> {
        /**
         * Inflated without attaching to the parent. The RecyclerView attaches the cell itself.
         */
        override fun createViewHolder(parent: ViewGroup): VH =
            create(LayoutInflater.from(parent.context).inflate(layout, parent, false), invert)
    }
}
