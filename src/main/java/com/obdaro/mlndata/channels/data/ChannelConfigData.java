package com.obdaro.mlndata.channels.data;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Where one kind of channel is found, from the app's CHANNEL_CONFIG setting: a map from the
 * channel kind ("wx") to this. Both hosts are base URLs that the lookup paths are added to.
 */
public class ChannelConfigData {

    /**
     * Gson needs this Type for the generic map. Map.class would lose the value type and give plain
     * maps instead of ChannelConfigData.
     */
    public static final Type MAP_TYPE = new TypeToken<Map<String, ChannelConfigData>>() {
    }.getType();

    @Expose
    private String discoverHost;
    @Expose
    private String idLookupHost;

    /**
     * Discovery by place and by name.
     */
    public String getDiscoverHost() {
        return discoverHost;
    }

    /**
     * Lookup by channel id.
     */
    public String getIdLookupHost() {
        return idLookupHost;
    }
}
