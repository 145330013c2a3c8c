package com.obdaro.mlndata.network.util;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends the app's user agent, naming the app, its version and the OS release, with every request.
 */
public class OkUserAgent implements Interceptor {

    private final String userAgent;

    public OkUserAgent(String osRelease, String appId, String appVersion) {
        // Built once, because the values don't change between requests.
        this.userAgent = String.format("MobileLocalNews/%s (Android %s; app %s)", appVersion, osRelease, appId);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header replaces any User-Agent the request already had instead of adding a second one.
        return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build());
    }
}
