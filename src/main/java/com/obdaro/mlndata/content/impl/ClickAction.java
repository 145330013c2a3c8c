/*
 * Turns raw click data into a screen type paired with a content uri, or builds one directly
 * through the constructor. fromData walks the entries in order and keeps the first usable one. It
 * skips an entry with a missing field, a screen type name that matches no constant, or a content
 * uri that MlnUris cannot parse, so one bad entry doesn't hide the later ones.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.data.ClickActionData;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * The screen that a tap on an item opens, and the content it shows there.
 */
public class ClickAction implements Serializable {

    /**
     * fromData matches these by valueOf on the upper-cased data string, so renaming a constant
     * changes which data strings are accepted.
     */
    public enum ScreenType {
        IMAGE_VIEWER,
        IMAGE_GALLERY,
        VIDEO_VIEWER,
        VIDEO_GALLERY,
        ARTICLE_VIEWER,
        SUBCATEGORY_VIEWER
    }

    private final ScreenType screenType;
    private final MlnUri contentUri;

    public ClickAction(@NotNull ScreenType screenType, @NotNull MlnUri contentUri) {
        this.screenType = screenType;
        this.contentUri = contentUri;
    }

    /**
     * The first entry whose screen type and content uri both parse; null when there is none.
     * Screen type names match in any case, so "article_viewer" gives ARTICLE_VIEWER.
     */
    @Nullable
    public static ClickAction fromData(@Nullable List<ClickActionData> data) {
        if (data == null) {
            return null;
        }
        for (ClickActionData entry : data) {
            if (entry == null || entry.getScreenType() == null || entry.getContentUri() == null) {
                continue;
            }
            final ScreenType type;
            try {
                // Locale.US keeps the upper-casing independent of the device locale, where for
                // instance a Turkish locale would turn "i" into a dotted capital and miss the
                // constant.
                type = ScreenType.valueOf(entry.getScreenType().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                continue;
            }
            final Optional<MlnUri> uri = MlnUris.tryParseUri(entry.getContentUri());
            if (uri.isPresent()) {
                return new ClickAction(type, uri.get());
            }
        }
        return null;
    }

    @NotNull
    public ScreenType getScreenType() {
        return screenType;
    }

    @NotNull
    public MlnUri getContentUri() {
        return contentUri;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("screenType", screenType)
                .add("contentUri", contentUri.asStringUrl())
                .toString();
    }
}
