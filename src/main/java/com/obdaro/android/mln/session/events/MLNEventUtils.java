package com.obdaro.android.mln.session.events;

import com.google.common.base.Joiner;

/**
 * Helpers for building event text.
 */
public final class MLNEventUtils {

    private MLNEventUtils() {
    }

    /**
     * Joins the parts with " - ", leaving out null ones: ("News", null, "Storm") gives
     * "News - Storm".
     */
    public static String buildDescription(String... parts) {
        // All nulls give an empty string. Empty strings are kept, so ("", "A") gives " - A".
        return Joiner.on(" - ").skipNulls().join(parts);
    }
}
