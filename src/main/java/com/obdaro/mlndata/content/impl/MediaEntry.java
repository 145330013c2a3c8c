/*
 * Turns one raw media rendition into an immutable value read through getters. MediaItem builds
 * each one and passes in the item's own type, which becomes the media class when the entry names
 * no medium of its own.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.data.MediaItemData;
import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/**
 * One rendition of a media item. Its media class is the entry's own medium when it names one,
 * else the item's type.
 */
public class MediaEntry implements Serializable {

    private final String url;
    private final String thumbnailUrl;
    private final Integer duration;
    private final MediaItem.MediaType mediaClass;
    private final String mimeType;
    private final String title;
    private final String description;

    /**
     * Package-private; MediaItem calls this only for data whose url is not null.
     */
    MediaEntry(MediaItemData.Entry data, MediaItem.MediaType itemType) {
        // nullToEmpty keeps getUrl non-null, as its annotation promises, for any caller that
        // passes a null url.
        this.url = Strings.nullToEmpty(data.getUrl());
        this.thumbnailUrl = data.getThumbnailUrl();
        this.duration = data.getDuration();
        // An unknown or missing medium parses to null and falls back to the item type, so medium
        // "Video" on an IMAGE item gives VIDEO while medium "flash" gives IMAGE.
        final MediaItem.MediaType medium = MediaItem.MediaType.parse(data.getMedium());
        this.mediaClass = medium != null ? medium : itemType;
        this.mimeType = data.getMimeType();
        this.title = data.getTitle();
        this.description = data.getDescription();
    }

    @NotNull
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * In seconds; null when unknown.
     */
    @Nullable
    public Integer getDuration() {
        return duration;
    }

    public MediaItem.MediaType getMediaClass() {
        return mediaClass;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDescription() {
        return description;
    }

    @Nullable
    public String getTitle() {
        return title;
    }
}
