package com.obdaro.mlndata.network;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.functions.Func1;

/**
 * Runs HTTP requests as Observables. Each subscription runs the request once, on the subscribing
 * thread, and emits its response.
 */
public interface OkNetwork {

    /**
     * The body of a successful response as a string; any other response fails with an
     * IOException naming its code.
     */
    Observable.Transformer<Response, String> AS_STRING = new Observable.Transformer<Response, String>() {
        @Override
        public Observable<String> call(Observable<Response> responses) {
            return responses.map(new Func1<Response, String>() {
                @Override
                public String call(Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code() + " for " + response.request().url());
                        }
                        // The body is read only after the success check, and string() reads all of
                        // it into memory.
                        return response.body().string();
                    } catch (IOException e) {
                        // Func1 can't throw checked exceptions, so the Observable fails with a
                        // RuntimeException whose cause is the IOException.
                        throw new RuntimeException(e);
                    } finally {
                        // Closed in every case, so the connection is released on failure too.
                        response.close();
                    }
                }
            });
        }
    };

    Observable<Response> execute(Request request);

    Observable<Response> getUrl(String url);
}
