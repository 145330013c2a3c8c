package com.obdaro.android.tools.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson for the app's stored and exchanged data: only fields marked with Expose.
 */
public final class DataUtils {

    /**
     * Fields without Expose are skipped both when reading and when writing. One instance is
     * shared, as Gson is thread-safe.
     */
    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private DataUtils() {
    }

    public static Gson gson() {
        return GSON;
    }
}
