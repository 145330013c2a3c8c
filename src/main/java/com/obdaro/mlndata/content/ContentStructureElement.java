package com.obdaro.mlndata.content;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Elements which contain other elements can be thought of a ContentStructureElement
 */
public interface ContentStructureElement extends Serializable, Comparable<ContentStructureElement> {
    /**
     * Only the id is guaranteed non-null. The image URL and description may be absent.
     */
    boolean isLive();
    int getOrder();
    @NotNull String getId();

    @Nullable String getImageUrl();
    String getName();
    @Nullable String getDescription();

}
