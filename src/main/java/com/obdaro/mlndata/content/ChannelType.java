package com.obdaro.mlndata.content;

/**
 * The two kinds of push channel. contentType is the channel's type name in the data.
 */
public enum ChannelType {
    WEATHER("weather"),
    TOPIC("topic");

    /**
     * contentType is the name the JSON adapters write and match on. Changing it stops stored
     * records from being read back.
     */
    public final String contentType;

    ChannelType(String contentType) {
        this.contentType = contentType;
    }
}
