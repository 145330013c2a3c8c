/*
 * Tracks one push channel's subscription for a list row and changes it through the Subscribable
 * calls. It uses the news-topic calls when the type is NEWS and the weather-channel calls for
 * every other type. getSubscriptionState reads the current state into a cached flag and pushes it
 * to the attached view's switch. setDesiredSubscriptionState compares against that cache, so the
 * state should be read first. Factory builds one presenter per PushTopicData and accepts any item.
 */
package com.obdaro.android.mln.app.ui.stream.subscription

import android.content.Context

import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicData
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.android.mln.push.Subscribable
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class SubscriptionPresenter(val data: PushTopicData) : ListPresenter<SubscriptionPresenter.View>, Subscribable {

    private var viewRef by WeakRef<View>(null)

    /**
     * Cached result of the last read or request; it starts false, so before any read a request to
     * unsubscribe makes no call.
     */
    private var subscribed = false

    fun getSubscriptionState(context: Context) {
        subscribed = if (data.type == PushType.NEWS) {
            isSubscribedToTopic(context, data.channelId)
        } else {
            isSubscribedToWeatherChannel(context, data.channelId)
        }
        // Does nothing when no view is attached; attachView pushes only the data, not the switch
        // state.
        viewRef?.setSwitchState(subscribed)
    }

    fun setDesiredSubscriptionState(context: Context, subscribe: Boolean) {
        // Only a change makes a call: with subscribed false, a request for true subscribes once
        // and caches true, and a second request for true does nothing.
        if (subscribe != subscribed) {
            if (data.type == PushType.NEWS) {
                if (subscribe) {
                    subscribeToTopic(context, data.channelId)
                } else {
                    unsubscribeFromTopic(context, data.channelId)
                }
            } else {
                if (subscribe) {
                    subscribeToWeatherChannel(context, data.channelId)
                } else {
                    unsubscribeFromWeatherChannel(context, data.channelId)
                }
            }
        }
        subscribed = subscribe
    }

    override fun attachView(view: View) {
        viewRef = view
        view.setData(data)
    }

    override fun detach() {
        viewRef = null
    }

    override fun getViewType(): Class<View> = View::class.java

    interface View {
        fun setData(data: PushTopicData)
        fun setSwitchState(enabled: Boolean)
    }

    class Factory : StreamAdapter.PresenterFactory<PushTopicData, View, SubscriptionPresenter> {
        override fun createPresenter(data: PushTopicData): SubscriptionPresenter {
            return SubscriptionPresenter(data)
        }

        override fun canCreate(data: PushTopicData): Boolean {
            return true
        }
    }
}
