package com.obdaro.android.mln.app.ui.stream.pushtopic

import com.obdaro.android.mln.content.data.PushType
import com.obdaro.mlndata.channels.PushChannel
import com.obdaro.mlndata.content.ChannelType
import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * A push channel the user can subscribe to: a news topic or a weather location.
 */
data class PushTopicData(val channelId: String, val name: String?, val type: PushType) : StreamData {

    override val id: String
        get() = "push." + type.key + "." + channelId

    companion object {
        @JvmStatic
        fun newInstance(channel: PushChannel) = PushTopicData(channel.id, channel.name,
                if (channel.type == ChannelType.WEATHER) PushType.WEATHER else PushType.NEWS)
    }
}
