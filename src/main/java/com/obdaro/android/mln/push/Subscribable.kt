package com.obdaro.android.mln.push

import android.content.Context

import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.PushChannel
import com.obdaro.mlndata.channels.PushManager

/**
 * Reads and changes the user's subscription to a push topic or weather channel, through the app's
 * push manager. The main topic takes no subscription of its own: push being on stands for it, so
 * following it opts in to push and leaving it opts out.
 */
interface Subscribable {

    fun isSubscribedToTopic(context: Context, topicId: String): Boolean {
        val pushManager = MobileLocalNews.getPushModule().pushManager
        // For the main topic, the subscription is whether push is enabled.
        return if (PushManager.isMainTopic(topicId)) pushManager.isPushEnabled else pushManager.topicManager.isSubscribed(topicId)
    }

    fun isSubscribedToWeatherChannel(context: Context, channelId: String): Boolean =
            MobileLocalNews.getPushModule().pushManager.weatherManager.isSubscribed(channelId)

    fun subscribeToTopic(context: Context, topicId: String) = setTopic(context, topicId, true)

    fun unsubscribeFromTopic(context: Context, topicId: String) = setTopic(context, topicId, false)

    fun subscribeToWeatherChannel(context: Context, channelId: String) =
            setSubscribed(context, MobileLocalNews.getPushModule().pushManager.weatherManager, channelId, true)

    fun unsubscribeFromWeatherChannel(context: Context, channelId: String) =
            setSubscribed(context, MobileLocalNews.getPushModule().pushManager.weatherManager, channelId, false)

    /**
     * The main topic does not go through setSubscribed, so the tracking check and subscription
     * event below don't apply to it.
     */
    private fun setTopic(context: Context, topicId: String, subscribe: Boolean) {
        if (PushManager.isMainTopic(topicId)) {
            val session = MLNSession.getExistingInstance(context)
            if (subscribe) PushUtils.optIn(session) else PushUtils.optOut(session)
        } else {
            setSubscribed(context, MobileLocalNews.getPushModule().pushManager.topicManager, topicId, subscribe)
        }
    }

    /**
     * A channel the manager no longer tracks (dropped since the list was shown) is left alone.
     */
    private fun setSubscribed(context: Context, manager: ChannelManager<out PushChannel>, channelId: String, subscribe: Boolean) {
        // An untracked channel changes nothing and records no event.
        if (manager.isTrackingChannel(channelId)) {
            manager.setSubscribed(channelId, subscribe)
            val session = MLNSession.getExistingInstance(context)
            // The token may be absent, and then null is sent. The event carries the new state, not
            // a toggle.
            session.recordEvent(session.eventFactory.createPushSubscriptionEvent(MobileLocalNews.getPushModule().gcmPushToken.orNull(), subscribe))
        }
    }
}
