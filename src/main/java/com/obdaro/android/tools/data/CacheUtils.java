package com.obdaro.android.tools.data;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * Named cache folders.
 */
public final class CacheUtils {

    private CacheUtils() {
    }

    /**
     * A folder of that name in the external cache, else in the internal one; null when neither
     * can be made.
     */
    @Nullable
    public static File getCacheDir(Context context, String name) {
        // Null when external storage is unavailable.
        final File external = context.getExternalCacheDir();
        if (external != null) {
            final File dir = new File(external, name);
            // isDirectory comes first because mkdirs returns false for a folder that already
            // exists.
            if (dir.isDirectory() || dir.mkdirs()) {
                return dir;
            }
        }
        final File internal = getInternalCacheDir(context, name);
        // getInternalCacheDir ignores mkdirs' result, so the folder is checked here. The result is
        // null only if the internal folder couldn't be made either.
        return internal.isDirectory() ? internal : null;
    }

    /**
     * A folder of that name in the app's internal cache, made if missing.
     */
    public static File getInternalCacheDir(Context context, String name) {
        final File dir = new File(context.getCacheDir(), name);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }
}
