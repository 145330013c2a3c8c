package com.obdaro.android.mln.app.ui.stream.pushtopic

import android.graphics.Typeface
import android.view.View

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.subscription.SubscriptionPresenter
import com.ixrotor.android.mln.streams.adapter.LayoutViewHolderFactory

/**
 * A row of the push settings list; the main topic's name is bold.
 */
class PushTopicViewHolder(itemView: View, toggled: Boolean) :
        TopicSwitchViewHolder<PushTopicPresenter.View, PushTopicPresenter>(itemView, toggled), PushTopicPresenter.View {

    var isMainTopic = false
        private set

    var isFirst = false
        private set

    override fun subscriptionOf(presenter: PushTopicPresenter): SubscriptionPresenter = presenter.subscription

    override fun setData(data: PushTopicData) {
        nameView.text = data.name
    }

    override fun setMainTopic(mainTopic: Boolean) {
        isMainTopic = mainTopic
        nameView.setTypeface(null, if (mainTopic) Typeface.BOLD else Typeface.NORMAL)
    }

    override fun setFirst(first: Boolean) {
        isFirst = first
    }

    override fun setSwitchEnabled(enabled: Boolean) {
        switchView.isEnabled = enabled
    }

    class Factory(toggled: Boolean) : LayoutViewHolderFactory<PushTopicViewHolder>(
            R.layout.stream_topic_switch, PushTopicViewHolder::class.java, { PushTopicViewHolder(it, toggled) })
}
