/*
 * An immutable, serializable reference to the push channel that an item falls back to. Only the
 * channel id is exposed. The type and audience name show up only in toString.
 */
package com.obdaro.mlndata.content.data;

import com.obdaro.mlndata.content.ChannelType;
import com.google.common.base.MoreObjects;

import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/**
 * The push channel that an article or a subcategory belongs to.
 */
public class PushInfo implements Serializable {

    private final String id;
    private final ChannelType channelType;
    /**
     * BaseSubcategory fills this with the subcategory's name.
     */
    private final String audienceName;

    public PushInfo(String id, ChannelType channelType, String audienceName) {
        this.id = id;
        this.channelType = channelType;
        this.audienceName = audienceName;
    }

    /**
     * The id may be null for callers that pass none, which is why TopicChannels.fromContent also
     * tests it for null or empty.
     */
    @Nullable
    public String getChannelId() {
        return id;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("type", channelType)
                .add("audienceName", audienceName)
                .toString();
    }
}
