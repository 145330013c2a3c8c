/*
 * Fetches an app's JSON and its feeds' JSON through OkNetwork and parses them with OkUtil's Gson
 * into the private AppData and FeedData records. getApp hands the categories to the injected
 * CategoryConverter and flattens the settings into strings; getFeed builds a BaseArticle from each
 * article element. Both return Observables built from the network's request Observables, so the
 * request happens on subscription.
 */
package com.obdaro.mlndata.content.warden;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.data.ArticleData;
import com.obdaro.mlndata.content.data.CategoryData;
import com.obdaro.mlndata.content.data.PushInfo;
import com.obdaro.mlndata.content.data.RawArticleContainer;
import com.obdaro.mlndata.content.impl.BaseArticle;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;

import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import rx.Observable;
import rx.functions.Func1;

/**
 * Reads an app's settings and categories, and the articles of its feeds, from the content server.
 * An app is at {@code apps/<appId>/<appType>.json} below {@link #CONTENT_URL}; a feed path is a
 * URL, or a path relative to it.
 */
public class MlnContentSource {

    static final String CONTENT_URL = "http://api.example/content/v1/";

    private static final Logger LOGGER = Logger.getLogger(MlnContentSource.class.getSimpleName());

    private final OkNetwork network;
    private final CategoryConverter categoryConverter;

    public MlnContentSource(OkNetwork network, CategoryConverter categoryConverter) {
        this.network = network;
        this.categoryConverter = categoryConverter;
    }

    Observable<App> getApp(String appId, ContentWarden.AppType appType) {
        // addPathSegment percent-encodes each segment, so the appId stays a single segment. For
        // example, appId "abc" with ANDROID becomes CONTENT_URL + "apps/abc/android.json".
        final String url = HttpUrl.get(CONTENT_URL).newBuilder()
                .addPathSegment("apps")
                .addPathSegment(appId)
                .addPathSegment(appType.name().toLowerCase(Locale.US) + ".json")
                .build().toString();
        return network.getUrl(url)
                .compose(OkUtil.responseAsType(AppData.class))
                .map(new Func1<AppData, App>() {
                    @Override
                    public App call(AppData data) {
                        // Null categories or settings in the JSON become an empty list or map,
                        // through convert's null handling and settingsOf.
                        return new App(categoryConverter.convert(data.categories), settingsOf(data.settings));
                    }
                });
    }

    /**
     * The feed's articles in feed order. An article record that is not a valid article is left
     * out; articles without their own push target get the given one.
     */
    Observable<List<Article>> getFeed(final String path, @Nullable final PushInfo pushInfo) {
        // resolve accepts a full URL, which replaces the base, or a relative path such as
        // "feeds/top.json", which is appended to the base path. It yields null when the path can't
        // be resolved, and that case is reported as an error on subscription rather than thrown
        // here.
        final HttpUrl url = HttpUrl.get(CONTENT_URL).resolve(path);
        if (url == null) {
            return Observable.error(new IllegalArgumentException("Not a feed path: " + path));
        }
        return network.getUrl(url.toString())
                .compose(OkUtil.responseAsType(FeedData.class))
                .map(new Func1<FeedData, List<Article>>() {
                    @Override
                    public List<Article> call(FeedData feed) {
                        final ImmutableList.Builder<Article> articles = ImmutableList.builder();
                        // A missing feed version becomes "", so every article gets a non-null
                        // version string.
                        final String version = Strings.nullToEmpty(feed.version);
                        int order = 0;
                        // A feed without an articles array yields an empty list.
                        for (JsonElement element : feed.articles == null ? new JsonArray() : feed.articles) {
                            final RawArticleContainer container = new RawArticleContainer(
                                    OkUtil.gson().fromJson(element, ArticleData.class), element.toString());
                            try {
                                // order++ runs before the constructor, so a rejected record still
                                // uses up its position. If the second of three records is
                                // rejected, the kept articles get orders 0 and 2.
                                articles.add(new BaseArticle(order++, path, pushInfo, version, container));
                            } catch (IllegalArgumentException e) {
                                LOGGER.log(Level.WARNING, "Skipping article of feed " + path, e);
                            }
                        }
                        return articles.build();
                    }
                });
    }

    /**
     * Settings that are JSON objects or arrays keep their JSON text.
     */
    private static Map<String, String> settingsOf(@Nullable Map<String, JsonElement> settings) {
        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        if (settings != null) {
            for (Map.Entry<String, JsonElement> setting : settings.entrySet()) {
                final JsonElement value = setting.getValue();
                if (value != null && !value.isJsonNull()) {
                    // A primitive gives its bare text, so the JSON string "5" and the number 5
                    // both become "5" and true becomes "true". An object or array keeps its JSON
                    // text, and a JSON null is left out, so the setting reads as absent.
                    builder.put(setting.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
            }
        }
        return builder.build();
    }

    /**
     * Holds the already converted categories and flattened settings that ContentWarden keeps for
     * its lifetime.
     */
    static class App {
        final List<Category> categories;
        final Map<String, String> settings;

        App(List<Category> categories, Map<String, String> settings) {
            this.categories = categories;
            this.settings = settings;
        }
    }

    private static class AppData {
        @Expose
        Map<String, JsonElement> settings;
        @Expose
        List<CategoryData> categories;
    }

    /**
     * Articles stay a raw JsonArray so each element's JSON text can be kept next to its parsed
     * ArticleData.
     */
    private static class FeedData {
        @Expose
        String version;
        @Expose
        JsonArray articles;
    }
}
