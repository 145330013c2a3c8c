/*
 * Lets content offer a link and an optional title for sharing; a null share means there is nothing
 * to share.
 */
package com.obdaro.mlndata.content.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/**
 * Something that can be shared as a link.
 */
public interface Shareable {

    @Nullable
    Share getShareData();

    /**
     * Holds the link and title as given; the constructor runs no checks on either.
     */
    class Share implements Serializable {
        private final String link;
        private final String title;

        public Share(@NotNull String link, @Nullable String title) {
            this.link = link;
            this.title = title;
        }

        @NotNull
        public String getLink() {
            return link;
        }

        @Nullable
        public String getTitle() {
            return title;
        }
    }
}
