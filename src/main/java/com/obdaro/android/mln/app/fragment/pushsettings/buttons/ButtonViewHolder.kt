/*
 * Binds the stream_button layout to a ButtonPresenter, with the holder acting as the presenter's
 * View. The presenter sets the label through setText. A click runs presenter.press(), which calls
 * back into request(), and that passes the row's itemView and the purpose to StreamRouter. setTint
 * colours the button background for stream tinting.
 */
package com.obdaro.android.mln.app.fragment.pushsettings.buttons

import android.support.v4.view.ViewCompat
import android.content.res.ColorStateList
import android.view.View
import android.widget.Button

import com.obdaro.android.mln.R
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError
import com.ixrotor.android.mln.streams.adapter.LayoutViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.StreamRouter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook

/**
 * A button row of the push settings list; its purpose is routed to the screen or the app.
 */
class ButtonViewHolder(itemView: View) : PresentableViewHolder<ButtonPresenter.View, ButtonPresenter>(itemView),
        ButtonPresenter.View, StreamTintHook.Tintable {

    private val button = itemView.findViewWithError<Button>(R.id.button)

    init {
        // The presenter is null until one is bound, so a click on an unbound row is dropped.
        button.setOnClickListener { presenter?.press() }
    }

    override fun setText(text: String) {
        button.text = text
    }

    override fun request(purpose: ButtonData.Purpose) {
        StreamRouter.route(itemView, purpose)
    }

    override fun setTint(tint: Int) {
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(tint))
    }

    class Factory : LayoutViewHolderFactory<ButtonViewHolder>(R.layout.stream_button, ButtonViewHolder::class.java, ::ButtonViewHolder)
}
