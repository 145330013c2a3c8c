package com.obdaro.android.mln.ads.views.stream

import android.content.Context
import android.graphics.Color
import android.support.annotation.ColorInt
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.widget.TextView

import com.obdaro.android.mln.R
import com.ixrotor.android.mln.kotlin.extensions.density
import com.ixrotor.android.mln.kotlin.extensions.setSpan
import com.ixrotor.android.mln.views.StreamFooterViewGroup
import com.ixrotor.android.mln.views.utils.ChipTextSpan

/**
 * The styling that stream ad cells share: the "Ad" chip before the headline, and the inverted
 * (dark) card of full-span ads.
 */
object StreamAdUtils {

    /**
     * A white-on-color chip; its color follows the app's tint.
     */
    fun getAdChipBackground(context: Context, @ColorInt color: Int): ChipTextSpan =
        ChipTextSpan(4 * context.density, 2 * context.density, Color.WHITE, color)

    fun setChipOnText(chip: ChipTextSpan, text: String): CharSequence = text.setSpan(chip)

    /**
     * Sets colors only. AdCardViewHolder calls it once, when an inverted cell is created.
     */
    fun invertStreamAd(card: CardView, title: TextView, description: TextView, footer: StreamFooterViewGroup, callToAction: TextView) {
        val context = card.context
        card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.stream_ad_inverted_background))
        val text = ContextCompat.getColor(context, R.color.stream_ad_inverted_text)
        title.setTextColor(text)
        description.setTextColor(text)
        callToAction.setTextColor(text)
        // The footer gets its own secondary color, separate from the title, body and call to
        // action.
        footer.setTextColor(ContextCompat.getColor(context, R.color.stream_ad_inverted_secondary_text))
    }
}
