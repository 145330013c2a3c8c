/*
 * Builds the JSON body of a gist, posts it through the app's network service, parses the reply
 * into Gist and emits only its html_url.
 */
package com.obdaro.android.mln.debug;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.collect.ImmutableMap;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import rx.Observable;
import rx.functions.Func1;

/**
 * Posts debug reports as anonymous gists.
 */
public final class GistUtils {

    private static final String GISTS_URL = "https://api.github.com/gists";

    private GistUtils() {
    }

    /**
     * Emits the URL of the new gist, which holds the content as a file of the given name.
     */
    public static Observable<String> postGist(String description, String fileName, String content) {
        // For example, description "d", file "f.txt" and content "c" give
        // {"description":"d","public":false,"files":{"f.txt":{"content":"c"}}}.
        final Map<String, Object> gist = ImmutableMap.<String, Object>of(
                "description", description,
                "public", false,
                "files", ImmutableMap.of(fileName, ImmutableMap.of("content", content)));
        final Request request = new Request.Builder()
                .url(GISTS_URL)
                .post(RequestBody.create(MediaType.parse("application/json"), OkUtil.gson().toJson(gist)))
                .build();
        return MobileLocalNews.getNetworkService().execute(request)
                .compose(OkUtil.responseAsType(Gist.class))
                .map(new Func1<Gist, String>() {
                    @Override
                    public String call(Gist posted) {
                        return posted.url;
                    }
                });
    }

    /**
     * Holds only html_url; every other field of the reply is left unread.
     */
    private static class Gist {
        @Expose
        @SerializedName("html_url")
        String url;
    }
}
