/*
 * Stand-in for comScore Analytics 3.x (com.comscore.analytics.comScore), which no registry serves
 * (only the 6.x API is). It keeps the configuration and the foreground state it is given and
 * sends nothing; the getters read them back.
 */
package com.comscore.analytics;

import android.content.Context;

public final class comScore {
    private static Context appContext;
    private static String appName;
    private static String customerC2;
    private static String publisherSecret;
    private static int foregroundCount;

    private comScore() {
    }

    public static synchronized void setAppContext(Context context) {
        appContext = context;
    }

    public static synchronized void setAppName(String name) {
        appName = name;
    }

    public static synchronized void setCustomerC2(String c2) {
        customerC2 = c2;
    }

    public static synchronized void setPublisherSecret(String secret) {
        publisherSecret = secret;
    }

    public static synchronized String getAppName() {
        return appName;
    }

    public static synchronized String getCustomerC2() {
        return customerC2;
    }

    public static synchronized String getPublisherSecret() {
        return publisherSecret;
    }

    public static synchronized boolean isInForeground() {
        return foregroundCount > 0;
    }

    public static synchronized void onEnterForeground() {
        foregroundCount++;
    }

    public static synchronized void onExitForeground() {
        if (foregroundCount > 0) {
            foregroundCount--;
        }
    }
}
