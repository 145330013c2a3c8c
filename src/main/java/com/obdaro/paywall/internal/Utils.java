package com.obdaro.paywall.internal;

import com.google.gson.Gson;

/**
 * Shared helpers of the paywall.
 */
public final class Utils {

    /**
     * A single Gson instance shared by the paywall. Gson is thread-safe, so callers may use it at
     * once.
     */
    private static final Gson GSON = new Gson();

    private Utils() {
    }

    /**
     * The Gson that reads the paywall config and reads and writes the paywall's stored state.
     */
    public static Gson gson() {
        return GSON;
    }
}
