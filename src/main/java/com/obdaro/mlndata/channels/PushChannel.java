package com.obdaro.mlndata.channels;

import com.obdaro.mlndata.content.ChannelType;

/**
 * A channel the push server can send to: a topic of the app's content or a weather channel.
 */
public interface PushChannel {

    ChannelType getType();

    String getName();

    /**
     * The id the push server and lookups know the channel by. Topic ids start with "topic-", and
     * the main topic is PushManager.MAIN_TOPIC_ID.
     */
    String getId();

    /**
     * Whether the channel itself sends pushes; the user's subscription is kept apart, in the
     * ChannelManager.
     */
    boolean isPushEnabled();

    /**
     * A channel with a feed of its own articles.
     */
    interface Content extends PushChannel {
        String getChannelFeed();
    }

    /**
     * A channel tied to a place.
     */
    interface Location extends PushChannel {
        double getLatitude();

        double getLongitude();
    }
}
