package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.data.PushInfo;

import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Names the content feeds to read, and the push target their articles fall back to.
 */
public interface FeedPathProvider {

    /**
     * Null when the feeds have no push target to fall back to.
     */
    @Nullable
    PushInfo getPushInfo();

    /**
     * The feed paths in order; the first one is the main path.
     */
    List<String> getPaths();
}
