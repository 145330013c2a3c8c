package com.obdaro.mlndata.channels.lookups;

import com.obdaro.mlndata.channels.PushChannel;

import org.jetbrains.annotations.NotNull;

import rx.Observable;

/**
 * Finds a channel's current data from its id.
 */
public interface ChannelIdLookup<T extends PushChannel> {

    /**
     * Emits the channel with that id, or completes empty when there is none; fails when the
     * lookup can't be made.
     */
    Observable<T> lookupChannelById(@NotNull String id);
}
