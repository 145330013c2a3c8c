package com.obdaro.android.mln.app.ui.stream.pushtopic

import android.content.Context

import com.obdaro.android.mln.app.ui.stream.subscription.SubscriptionPresenter
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.mlndata.channels.PushManager
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

/**
 * A row of the push settings list: a topic or weather location with its subscription switch,
 * which is disabled while push is off. The app's main topic and the list's first topic are marked.
 */
class PushTopicPresenter(val data: PushTopicData) : ListPresenter<PushTopicPresenter.View> {

    interface View : SubscriptionPresenter.View {
        fun setMainTopic(mainTopic: Boolean)
        fun setFirst(first: Boolean)
        fun setSwitchEnabled(enabled: Boolean)
    }

    /**
     * Reads and changes the subscription.
     */
    val subscription = SubscriptionPresenter(data)

    private var view by WeakRef<View>(null)
    private var first = false

    var isEnabled = true
        set(value) {
            field = value
            view?.setSwitchEnabled(value)
        }

    fun setIsFirst(first: Boolean) {
        this.first = first
        view?.setFirst(first)
    }

    fun getSubscriptionState(context: Context) = subscription.getSubscriptionState(context)

    override fun attachView(view: View) {
        this.view = view
        subscription.attachView(view)
        view.setMainTopic(data.type == PushType.NEWS && PushManager.isMainTopic(data.channelId))
        view.setFirst(first)
        view.setSwitchEnabled(isEnabled)
    }

    override fun detach() {
        subscription.detach()
        view = null
    }

    override fun getViewType(): Class<View> = View::class.java

    class Factory : StreamAdapter.PresenterFactory<PushTopicData, View, PushTopicPresenter> {

        override fun canCreate(data: PushTopicData) = true

        override fun createPresenter(data: PushTopicData) = PushTopicPresenter(data)
    }
}
