package com.ixrotor.android.mln.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The footer line of a stream cell: a short text (an ad's advertiser, a source) at the cell's
 * foot, after any views the layout puts in it.
 */
class StreamFooterViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        LinearLayout(context, attrs) {

    private val textView = TextView(context).apply { maxLines = 1 }

    var text: CharSequence?
        get() = textView.text
        set(value) {
            textView.text = value
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(textView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }
}
