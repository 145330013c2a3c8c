/*
 * Gson-bound media data. An item has a type and a list of entries, each entry holding one
 * rendition's url, thumbnail, duration and text fields, all as Gson read them.
 */
package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One media item of an article: its type ("image", "video" or "audio") and its entries, which are
 * renditions of the same media.
 */
public class MediaItemData {

    @Expose
    private String type;
    /**
     * There is no default, so this is null when the JSON has no "entries" key.
     */
    @Expose
    private List<Entry> entries;

    public String getType() {
        return type;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public static class Entry {
        @Expose
        private String url;
        @Expose
        @SerializedName("thumbnail")
        private String thumbnailUrl;
        /**
         * The boxed Integer makes a missing duration null instead of 0.
         */
        @Expose
        private Integer duration;
        @Expose
        private String medium;
        @Expose
        private String mimeType;
        @Expose
        private String title;
        @Expose
        private String description;

        public String getUrl() {
            return url;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public Integer getDuration() {
            return duration;
        }

        public String getMedium() {
            return medium;
        }

        public String getMimeType() {
            return mimeType;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }
}
