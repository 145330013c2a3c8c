/*
 * Serves a fixed list of feed paths and an optional push target through FeedPathProvider, with no
 * lookup of its own.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.data.PushInfo;
import com.google.common.collect.ImmutableList;

import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A plain list of feed paths with the push target their articles fall back to.
 */
public class FeedPathContainer implements FeedPathProvider {

    private final PushInfo pushInfo;
    private final List<String> paths;

    public FeedPathContainer(@Nullable PushInfo pushInfo, List<String> paths) {
        this.pushInfo = pushInfo;
        // copyOf takes a snapshot, so later changes to the caller's list don't show here; a null
        // list or null element throws NullPointerException.
        this.paths = ImmutableList.copyOf(paths);
    }

    @Nullable
    @Override
    public PushInfo getPushInfo() {
        return pushInfo;
    }

    @Override
    public List<String> getPaths() {
        return paths;
    }
}
