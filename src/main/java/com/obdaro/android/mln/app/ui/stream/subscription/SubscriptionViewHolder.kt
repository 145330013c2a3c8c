package com.obdaro.android.mln.app.ui.stream.subscription

import android.view.View

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicData
import com.obdaro.android.mln.app.ui.stream.pushtopic.TopicSwitchViewHolder
import com.ixrotor.android.mln.streams.adapter.LayoutViewHolderFactory

/**
 * The cell atop a stream that subscribes to its push topic: "Get alerts for <topic>" and a switch.
 */
class SubscriptionViewHolder(itemView: View, toggled: Boolean) :
        TopicSwitchViewHolder<SubscriptionPresenter.View, SubscriptionPresenter>(itemView, toggled) {

    override fun subscriptionOf(presenter: SubscriptionPresenter) = presenter

    override fun setData(data: PushTopicData) {
        nameView.text = itemView.context.getString(R.string.subscription_title, data.name)
    }

    class Factory(toggled: Boolean) : LayoutViewHolderFactory<SubscriptionViewHolder>(
            R.layout.stream_topic_switch, SubscriptionViewHolder::class.java, { SubscriptionViewHolder(it, toggled) })
}
