package com.obdaro.mlndata.network.util;

import com.obdaro.mlndata.network.OkNetwork;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.Response;
import rx.Observable;
import rx.functions.Func1;

/**
 * JSON over OkNetwork. The Gson here reads and writes only fields marked with Expose.
 */
public final class OkUtil {

    /**
     * One shared instance for every request, since Gson is thread-safe. Fields without Expose are
     * neither read nor written.
     */
    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private OkUtil() {
    }

    public static Gson gson() {
        return GSON;
    }

    public static <T> Observable.Transformer<Response, T> responseAsType(Class<T> type) {
        return responseAsType(GSON, type);
    }

    /**
     * Parses the body of a successful response; an unsuccessful one, or a body that doesn't
     * parse, fails the Observable.
     */
    public static <T> Observable.Transformer<Response, T> responseAsType(final Gson gson, final Class<T> type) {
        return new Observable.Transformer<Response, T>() {
            @Override
            public Observable<T> call(Observable<Response> responses) {
                // AS_STRING has read and closed the body before parsing. A parse error fails the
                // Observable, and an empty body parses to null.
                return responses.compose(OkNetwork.AS_STRING).map(mapJsonFromString(gson, type));
            }
        };
    }

    public static <T> Func1<String, T> mapJsonFromString(Class<T> type) {
        return mapJsonFromString(GSON, type);
    }

    private static <T> Func1<String, T> mapJsonFromString(final Gson gson, final Class<T> type) {
        return new Func1<String, T>() {
            @Override
            public T call(String json) {
                return gson.fromJson(json, type);
            }
        };
    }
}
