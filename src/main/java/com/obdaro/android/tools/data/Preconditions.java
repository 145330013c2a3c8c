package com.obdaro.android.tools.data;

import android.os.Looper;

/**
 * Thread checks.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /**
     * @throws IllegalStateException on the main thread, with the given message
     */
    public static void checkNotMainThread(String message) {
        // myLooper is null on a thread without a looper; that never equals the main looper, so
        // such a thread passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }
}
