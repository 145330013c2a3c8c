/*
 * Implements OkNetwork by running each request synchronously on the OkHttpClient inside an
 * Observable, so the call is made on the subscribing thread every time the Observable is
 * subscribed.
 */
package com.obdaro.mlndata.network;

import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;

/**
 * OkNetwork over an OkHttpClient.
 */
public class OkHttpNetworkClient implements OkNetwork {

    private final OkHttpClient client;

    public OkHttpNetworkClient(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Observable<Response> execute(final Request request) {
        return Observable.fromCallable(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                // This blocks, and an IOException thrown here reaches subscribers as onError
                // through fromCallable.
                return client.newCall(request).execute();
            }
        });
    }

    /**
     * A malformed url fails the Observable with an IllegalArgumentException.
     */
    @Override
    public Observable<Response> getUrl(final String url) {
        // defer moves building the Request into subscription, so a malformed url is reported
        // through onError rather than thrown by getUrl.
        return Observable.defer(new rx.functions.Func0<Observable<Response>>() {
            @Override
            public Observable<Response> call() {
                return execute(new Request.Builder().url(url).build());
            }
        });
    }
}
