package com.obdaro.android.mln.app.ui.stream.pushtopic

import android.graphics.Color
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import com.obdaro.android.mln.R
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError
import com.ixrotor.android.mln.streams.adapter.LayoutViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder

import org.joda.time.LocalDate

/**
 * A heading line: "Today", "Yesterday" or the date, or a given text.
 */
class DateTopperViewHolder(itemView: View) : PresentableViewHolder<DateTopperPresenter.View, DateTopperPresenter>(itemView),
        DateTopperPresenter.View {

    private val textView = itemView.findViewWithError<TextView>(R.id.text)
    private val textColor = textView.textColors
    private val textSize = textView.textSize

    override fun setDate(date: LocalDate) {
        val today = LocalDate.now()
        val text = when (date) {
            today -> itemView.context.getString(R.string.today)
            today.minusDays(1) -> itemView.context.getString(R.string.yesterday)
            else -> DateUtils.formatDateTime(itemView.context, date.toDate().time,
                    DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE)
        }
        setText(text, null, null, null)
    }

    override fun setText(text: CharSequence, textColor: Int?, backgroundColor: Int?, textSize: Int?) {
        textView.text = text
        if (textColor != null) textView.setTextColor(textColor) else textView.setTextColor(this.textColor)
        itemView.setBackgroundColor(backgroundColor ?: Color.TRANSPARENT)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                textSize?.let { itemView.resources.getDimension(it) } ?: this.textSize)
    }

    class Factory : LayoutViewHolderFactory<DateTopperViewHolder>(
            R.layout.stream_date_topper, DateTopperViewHolder::class.java, ::DateTopperViewHolder)
}
