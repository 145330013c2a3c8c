/*
 * Holds a Guava predicate that keeps media items of one MediaType, so a predicate built with VIDEO
 * keeps only video items.
 */
package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Predicate;

/**
 * Predicates over media items.
 */
public final class MediaItems {

    private MediaItems() {
    }

    public static class MediaItemOfTypePredicate implements Predicate<MediaItem> {
        private final MediaItem.MediaType type;

        public MediaItemOfTypePredicate(MediaItem.MediaType type) {
            this.type = type;
        }

        @Override
        public boolean apply(MediaItem item) {
            // A null item fails the test instead of throwing.
            return item != null && item.getType() == type;
        }
    }
}
