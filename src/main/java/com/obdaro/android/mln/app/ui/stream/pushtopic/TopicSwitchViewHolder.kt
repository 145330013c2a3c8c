package com.obdaro.android.mln.app.ui.stream.pushtopic

import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.subscription.SubscriptionPresenter
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook

/**
 * A push channel's name with its subscription switch. When toggled is set, a tap anywhere on the
 * row flips the switch. The switch shows the stored state each time a presenter is bound.
 */
abstract class TopicSwitchViewHolder<VIEW : SubscriptionPresenter.View, PRESENTER : ListPresenter<VIEW>>(
        itemView: View, toggled: Boolean) : PresentableViewHolder<VIEW, PRESENTER>(itemView),
        SubscriptionPresenter.View, StreamTintHook.Tintable {

    protected val nameView = itemView.findViewWithError<TextView>(R.id.title)
    protected val switchView = itemView.findViewWithError<SwitchCompat>(R.id.topic_switch)
    private var binding = false

    init {
        switchView.setOnCheckedChangeListener { _, checked ->
            val presenter = presenter
            if (!binding && presenter != null) {
                subscriptionOf(presenter).setDesiredSubscriptionState(itemView.context, checked)
            }
        }
        if (toggled) {
            itemView.setOnClickListener { if (switchView.isEnabled) switchView.toggle() }
        }
    }

    protected abstract fun subscriptionOf(presenter: PRESENTER): SubscriptionPresenter

    override fun bindPresenter(newPresenter: PRESENTER?) {
        super.bindPresenter(newPresenter)
        newPresenter?.let { subscriptionOf(it).getSubscriptionState(itemView.context) }
    }

    override fun setSwitchState(enabled: Boolean) {
        binding = true
        switchView.isChecked = enabled
        binding = false
    }

    override fun setTint(tint: Int) {
        switchView.thumbDrawable?.let { DrawableCompat.setTint(it.mutate(), tint) }
    }
}
