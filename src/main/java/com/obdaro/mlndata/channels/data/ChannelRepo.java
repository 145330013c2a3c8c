package com.obdaro.mlndata.channels.data;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A list of channel records kept on the device.
 */
public interface ChannelRepo<T> {

    /**
     * What was saved last; empty when nothing was.
     */
    @NotNull
    List<T> load();

    /**
     * The next load returns this list.
     */
    void save(@NotNull List<T> items);
}
