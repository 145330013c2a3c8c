/*
 * Builds an article's media item from raw data. The type string is parsed case-insensitively, and
 * each entry with a url becomes a MediaEntry that inherits that type when it names no medium. The
 * entry list is immutable and keeps data order, and getEntry and get index into it.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.data.MediaItemData;
import com.google.common.collect.ImmutableList;

import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * A media item of an article with its entries. An unknown type reads as IMAGE.
 */
public class MediaItem implements Serializable {

    public enum MediaType {
        IMAGE,
        VIDEO,
        AUDIO;

        /**
         * Shared with MediaEntry; gives null for a null or unknown name instead of throwing, so
         * "audio" gives AUDIO and "gif" gives null.
         */
        @Nullable
        static MediaType parse(@Nullable String name) {
            if (name == null) {
                return null;
            }
            try {
                return valueOf(name.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    private final MediaType type;
    private final List<MediaEntry> entries;

    public MediaItem(MediaItemData data) {
        final MediaType parsed = MediaType.parse(data.getType());
        this.type = parsed != null ? parsed : MediaType.IMAGE;
        final ImmutableList.Builder<MediaEntry> builder = ImmutableList.builder();
        if (data.getEntries() != null) {
            for (MediaItemData.Entry entry : data.getEntries()) {
                // Null entries and entries without a url are dropped, so indices here can differ
                // from those in the data.
                if (entry != null && entry.getUrl() != null) {
                    builder.add(new MediaEntry(entry, type));
                }
            }
        }
        this.entries = builder.build();
    }

    public MediaType getType() {
        return type;
    }

    /**
     * The first entry, or null when the item has none.
     */
    @Nullable
    public MediaEntry getEntry() {
        return entries.isEmpty() ? null : entries.get(0);
    }

    public List<MediaEntry> getEntries() {
        return entries;
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to size minus one, while getEntry returns null on
     * an empty list.
     */
    public MediaEntry get(int index) {
        return entries.get(index);
    }
}
