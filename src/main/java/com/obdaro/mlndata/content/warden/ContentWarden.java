package com.obdaro.mlndata.content.warden;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.data.PushInfo;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * One app's content: its categories and settings, loaded once, and the articles of its feeds,
 * kept per feed after they are read.
 */
public class ContentWarden implements ContentRetriever, SettingRetriever {

    public enum AppType {
        ANDROID
    }

    public enum CachePolicy {
        /**
         * Reads every feed from the content server and keeps what it read.
         */
        SOURCE_ONLY,
        /**
         * Uses what was kept of a feed, and reads it only when nothing was.
         */
        CACHE_ELSE_SOURCE
    }

    private final MlnContentSource source;
    private final List<Category> categories;
    private final Map<String, String> settings;
    /**
     * Concurrent because feeds are stored on whatever thread each read is subscribed on. The key
     * is the path plus the push channel.
     */
    private final Map<String, List<Article>> feeds = new ConcurrentHashMap<>();

    private ContentWarden(MlnContentSource source, MlnContentSource.App app) {
        this.source = source;
        // Categories and settings stay fixed for the warden's life; only the feeds map changes.
        this.categories = app.categories;
        this.settings = app.settings;
    }

    /**
     * Emits the warden once the app's settings and categories are read; fails when they can't
     * be.
     */
    public static Observable<ContentWarden> createForApp(final MlnContentSource source, String appId, AppType appType) {
        // Nothing is read until the result is subscribed. Each subscription reads the app again
        // and builds a new warden.
        return source.getApp(appId, appType).map(new Func1<MlnContentSource.App, ContentWarden>() {
            @Override
            public ContentWarden call(MlnContentSource.App app) {
                return new ContentWarden(source, app);
            }
        });
    }

    @Override
    public Iterable<Category> getCategories() {
        return categories;
    }

    @Override
    public Optional<String> getSettingForKey(String key) {
        return Optional.fromNullable(settings.get(key));
    }

    /**
     * Absent as well when the mapper fails on the setting.
     */
    @Override
    public <T> Optional<T> getSettingForKey(String key, Func1<String, T> mapper) {
        final String value = settings.get(key);
        if (value == null) {
            return Optional.absent();
        }
        try {
            // A null result from the mapper is absent too. Only RuntimeExceptions are caught, so
            // Errors still propagate.
            return Optional.fromNullable(mapper.call(value));
        } catch (RuntimeException e) {
            return Optional.absent();
        }
    }

    @Override
    public Observable<Article> getContent(FeedPathProvider provider) {
        return getContent(provider, CachePolicy.CACHE_ELSE_SOURCE);
    }

    /**
     * The articles of the provider's feeds, feed after feed; an article that an earlier feed
     * held is not emitted again.
     */
    @Override
    public Observable<Article> getContent(FeedPathProvider provider, final CachePolicy policy) {
        // Read once, at call time, and used for every path.
        final PushInfo pushInfo = provider.getPushInfo();
        // concatMap reads the feeds one at a time in the provider's order. Articles keep feed
        // order, and the copy of a guid that comes later is the one dropped.
        return Observable.from(provider.getPaths())
                .concatMap(new Func1<String, Observable<Article>>() {
                    @Override
                    public Observable<Article> call(String path) {
                        return getFeed(path, pushInfo, policy).flatMapIterable(new Func1<List<Article>, Iterable<Article>>() {
                            @Override
                            public Iterable<Article> call(List<Article> articles) {
                                return articles;
                            }
                        });
                    }
                })
                .distinct(new Func1<Article, String>() {
                    @Override
                    public String call(Article article) {
                        return article.getGuid();
                    }
                });
    }

    /**
     * Reads the feeds from the content server, and emits their articles only when one of them is
     * not in the current list, or has another version there.
     */
    @Override
    public Observable<Article> getContentIfNewer(FeedPathProvider provider, List<Article> current) {
        // Duplicate guids in current keep the last version listed.
        final Map<String, String> currentVersions = new HashMap<>();
        for (Article article : current) {
            currentVersions.put(article.getGuid(), article.getVersion());
        }
        // Always reads from the server, which also replaces what is kept for these feeds, even
        // when nothing is emitted.
        return getContent(provider, CachePolicy.SOURCE_ONLY)
                .toList()
                .concatMap(new Func1<List<Article>, Observable<Article>>() {
                    @Override
                    public Observable<Article> call(List<Article> articles) {
                        // Emits everything once any article is new or has changed. Articles that
                        // are gone from the feeds don't count as a change.
                        for (Article article : articles) {
                            if (!currentVersions.containsKey(article.getGuid())
                                    || !Objects.equal(currentVersions.get(article.getGuid()), article.getVersion())) {
                                return Observable.from(articles);
                            }
                        }
                        return Observable.empty();
                    }
                });
    }

    private Observable<List<Article>> getFeed(final String path, PushInfo pushInfo, CachePolicy policy) {
        // Articles take the provider's push target, so what is kept is kept per path and target.
        final String key = path + '\n' + (pushInfo == null ? "" : pushInfo.getChannelId());
        // A kept empty list still counts as kept, so CACHE_ELSE_SOURCE won't read that feed again.
        final List<Article> kept = feeds.get(key);
        if (policy == CachePolicy.CACHE_ELSE_SOURCE && kept != null) {
            return Observable.just(kept);
        }
        // Stored only when the read succeeds, so a failed read leaves what was kept before.
        return source.getFeed(path, pushInfo).doOnNext(new Action1<List<Article>>() {
            @Override
            public void call(List<Article> articles) {
                feeds.put(key, articles);
            }
        });
    }
}
