package com.obdaro.mlndata.content.impl;

import com.google.common.collect.ImmutableList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Locale;

/**
 * The ways a stream can show an article.
 */
public enum DisplayType {
    ARTICLE,
    ARTICLE_CONDENSED,
    IMAGE_GALLERY_1UP,
    IMAGE_GALLERY_2UP,
    IMAGE_GALLERY_3UP,
    IMAGE_GALLERY_4UP,
    IMAGE_GALLERY_5UP,
    IMAGE_GALLERY_SCROLLER;

    /**
     * Parses the names in order, in any case; unknown names are dropped. Null gives an empty list.
     */
    @NotNull
    public static List<DisplayType> fromData(@Nullable List<String> names) {
        // Order and duplicates are kept, so ["article", "Article"] gives ARTICLE twice.
        final ImmutableList.Builder<DisplayType> builder = ImmutableList.builder();
        if (names != null) {
            for (String name : names) {
                if (name == null) {
                    continue;
                }
                try {
                    // Locale.US keeps the upper-casing independent of the device locale.
                    builder.add(valueOf(name.toUpperCase(Locale.US)));
                } catch (IllegalArgumentException ignored) {
                    // not a display type this app knows
                }
            }
        }
        return builder.build();
    }
}
