package com.obdaro.android.mln.app.ui.stream.pushtopic

import android.support.annotation.ColorInt
import android.support.annotation.DimenRes

import com.obdaro.android.mln.app.fragment.pushsettings.text.TextData
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

import org.joda.time.LocalDate

/**
 * Shows a heading: a day's date, or a text in the colours and size it asks for.
 */
class DateTopperPresenter private constructor(private val show: (View) -> Unit) : ListPresenter<DateTopperPresenter.View> {

    interface View {
        fun setDate(date: LocalDate)

        /**
         * Null colours and size leave the heading's own.
         */
        fun setText(text: CharSequence, @ColorInt textColor: Int?, @ColorInt backgroundColor: Int?, @DimenRes textSize: Int?)
    }

    override fun attachView(view: View) = show(view)

    override fun detach() {
    }

    override fun getViewType(): Class<View> = View::class.java

    class DateFactory : StreamAdapter.PresenterFactory<DateTopperData, View, DateTopperPresenter> {

        override fun canCreate(data: DateTopperData) = true

        override fun createPresenter(data: DateTopperData) = DateTopperPresenter { it.setDate(data.date) }
    }

    class TextFactory : StreamAdapter.PresenterFactory<TextData, View, DateTopperPresenter> {

        override fun canCreate(data: TextData) = true

        override fun createPresenter(data: TextData) =
                DateTopperPresenter { it.setText(data.text, data.textColor, data.backgroundColor, data.textSize) }
    }
}
