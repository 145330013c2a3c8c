/*
 * Looks up weather channels over HTTP. URLs are built from two base hosts with HttpUrl, fetched
 * through OkNetwork and parsed with ChannelUtils.gson. The two search methods share searchUrl and
 * search, and they emit each channel of the response's "channels" list one by one.
 * lookupChannelById emits a single channel, or completes empty on a 404.
 */
package com.obdaro.mlndata.channels.weather;

import com.obdaro.mlndata.channels.lookups.ChannelIdLookup;
import com.obdaro.mlndata.channels.utils.ChannelUtils;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.gson.annotations.Expose;

import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Response;
import rx.Observable;
import rx.functions.Func1;

import org.jetbrains.annotations.NotNull;

/**
 * Finds weather channels on the channel servers (the hosts of the app's CHANNEL_CONFIG "wx"
 * entry): {discoverHost}/wx/search?lat=&lng= and ?name= answer {"channels": [...]}, and
 * {idLookupHost}/wx/{id} answers one channel, or 404 when there is none.
 */
public class WeatherChannelDiscovery implements ChannelIdLookup<WeatherContentChannel> {

    /**
     * This performs every request. Responses are parsed by OkUtil.responseAsType.
     */
    private final OkNetwork network;
    private final HttpUrl discoverUrl;
    private final HttpUrl idLookupUrl;

    /**
     * @throws IllegalArgumentException when a host is not an http or https base URL
     */
    public WeatherChannelDiscovery(OkNetwork network, String discoverHost, String idLookupHost) {
        this.network = network;
        // The hosts are parsed once here, so a bad host fails at construction rather than on the
        // first lookup.
        this.discoverUrl = HttpUrl.get(discoverHost);
        this.idLookupUrl = HttpUrl.get(idLookupHost);
    }

    /**
     * The channels whose name or postal code is the given name.
     */
    public Observable<WeatherContentChannel> lookupChannelByName(String name) {
        // HttpUrl percent-encodes the query value, so a name such as "New York" is sent safely as
        // one parameter.
        return search(searchUrl().addQueryParameter("name", name).build());
    }

    /**
     * The channels nearest to the coordinates, nearest first.
     */
    public Observable<WeatherContentChannel> lookupChannelByGeo(Double latitude, Double longitude) {
        // The coordinates are sent as decimal text, for example 40.7 and -74.0 give
        // lat=40.7&lng=-74.0.
        return search(searchUrl()
                .addQueryParameter("lat", String.valueOf(latitude))
                .addQueryParameter("lng", String.valueOf(longitude))
                .build());
    }

    @Override
    public Observable<WeatherContentChannel> lookupChannelById(@NotNull String id) {
        // The path becomes {idLookupHost}/wx/{id}. addPathSegment encodes the id, so "a/b" stays
        // one segment, a%2Fb.
        final HttpUrl url = idLookupUrl.newBuilder().addPathSegment("wx").addPathSegment(id).build();
        return network.getUrl(url.toString())
                .flatMap(new Func1<Response, Observable<Response>>() {
                    @Override
                    public Observable<Response> call(Response response) {
                        // A 404 means there is no channel, so the response is closed here to
                        // release its body and the stream completes empty. Any other code goes on
                        // to be parsed.
                        if (response.code() == 404) {
                            response.close();
                            return Observable.empty();
                        }
                        return Observable.just(response);
                    }
                })
                .compose(OkUtil.responseAsType(ChannelUtils.gson(), WeatherContentChannel.class));
    }

    /**
     * This gives a fresh builder on each call, so query parameters from one search never leak into
     * another.
     */
    private HttpUrl.Builder searchUrl() {
        return discoverUrl.newBuilder().addPathSegment("wx").addPathSegment("search");
    }

    private Observable<WeatherContentChannel> search(HttpUrl url) {
        return network.getUrl(url.toString())
                .compose(OkUtil.responseAsType(ChannelUtils.gson(), SearchData.class))
                .flatMapIterable(new Func1<SearchData, Iterable<WeatherContentChannel>>() {
                    @Override
                    public Iterable<WeatherContentChannel> call(SearchData data) {
                        // A missing "channels" list turns into an empty stream instead of a
                        // failure.
                        return data.channels == null ? Collections.<WeatherContentChannel>emptyList() : data.channels;
                    }
                });
    }

    private static class SearchData {
        @Expose List<WeatherContentChannel> channels;
    }
}
