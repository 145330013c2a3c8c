/*
 * Stand-in for the Amazon A9 SDK's AdRegistration (com.amazon.device.ads), which no registry
 * serves. It keeps the app key and the logging/testing switches; bid requests check it.
 */
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {

    private static AdRegistration instance;
    private static boolean logging;
    private static boolean testing;

    private final String appKey;
    private final Context context;

    private AdRegistration(String appKey, Context context) {
        this.appKey = appKey;
        this.context = context.getApplicationContext();
    }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null || !instance.appKey.equals(appKey)) {
            instance = new AdRegistration(appKey, context);
        }
        return instance;
    }

    static synchronized String getAppKey() {
        return instance == null ? null : instance.appKey;
    }

    public static synchronized void enableLogging(boolean enable) {
        logging = enable;
    }

    public static synchronized void enableTesting(boolean enable) {
        testing = enable;
    }
}
