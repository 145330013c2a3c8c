package com.ixrotor.android.mln.views

import android.content.Context
import android.support.annotation.ColorInt
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/**
 * The footer line of a stream card: the source (or advertiser) of the item, in small text.
 */
class StreamFooterViewGroup @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : FrameLayout(context, attributeSet) {

    private val textView = TextView(context).apply {
        // textSize is in sp. A single line keeps a long source from making the footer taller.
        textSize = 12f
        maxLines = 1
        gravity = Gravity.CENTER_VERTICAL
    }

    init {
        addView(textView)
    }

    var text: CharSequence?
        get() = textView.text
        set(value) {
            textView.text = value
        }

    fun setTextColor(@ColorInt color: Int) {
        textView.setTextColor(color)
    }
}
