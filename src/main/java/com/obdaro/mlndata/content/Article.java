/*
 * Read-only view of one content item. It covers identity and raw source, text fields, media lists
 * and media checks, display style and ordering, and push information. Two nested enums turn raw
 * type and style strings into fixed values. Items are Serializable and Comparable, so each
 * implementation supplies its own natural order.
 */
package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.data.PushInfo;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.impl.DisplayType;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Any representation of a single item of content
 */
@SuppressWarnings("unused")
public interface Article extends Serializable, Comparable<Article> {

    enum Type {
        WEATHER,
        NEWS;

        public static Type parse(@Nullable final String typeName) {
            // Only the exact string "wx" gives WEATHER. Null, empty, "WX" or any other text falls
            // back to NEWS, so this parse never throws.
            return Strings.isNullOrEmpty(typeName) ? NEWS : ("wx".equals(typeName) ? WEATHER : NEWS);
        }
    }

    enum Style {
        NORMAL,
        IMPORTANT,
        WARNING;

        public static Style parse(@Nullable final String styleName) {
            // Unlike Type.parse, an unrecognised non-empty name throws IllegalArgumentException
            // from valueOf instead of defaulting. Matching ignores case, so "warning" gives
            // WARNING, whatever the device's language.
            return Strings.isNullOrEmpty(styleName) ? NORMAL : valueOf(styleName.toUpperCase(Locale.ROOT));
        }
    }

    @NotNull String getGuid();
    @NotNull String getRawJson();
    @NotNull String getSourcePath();
    @NotNull String getSourceVersion();
    @NotNull String getSummary();
    @Nullable PushInfo getPushInfo();

    @NotNull ClickAction getClickAction();
    @Nullable String getContent();
    @Nullable String getTitle();
    @Nullable String getVersion();
    @Nullable String getAuthor();
    @Nullable String getAudienceName();
    @Nullable String getLink();
    @NotNull List<MediaItem> getMedia();
    /**
     * This overload narrows media to the given types, while getMedia() above returns the full
     * list.
     */
    @NotNull Iterable<MediaItem> getMedia(MediaItem.MediaType... types);
    @NotNull Type getType();
    @NotNull Style getStyle();
    @Nullable String getEndAlertDisplay();
    @Nullable String getEndDisplay();
    @NotNull Integer getOrder();
    @NotNull Integer getPriority();
    @Nullable String getPubDate();
    @Nullable Long getPubEpoch();
    /**
     * A pointer article contains no content, we let the app compute the article content.
     */
    boolean isPointer();
    boolean hasImage();
    boolean hasAudioMedia();
    boolean hasVideoMedia();
    boolean hasMultipleImages();
    boolean hasMultimedia();
    boolean wasPushedToMainTopic();
    @Nullable String getThumbnailImage();
    @NotNull MediaItem.MediaType getPrimaryMediaType();
    @NotNull List<DisplayType> getDisplayTypes();
}
