package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.warden.ContentWarden;

import java.util.List;

import rx.Observable;

/**
 * Serves the app's categories and the articles of their feeds.
 */
public interface ContentRetriever {

    /**
     * TopicChannels.fromContent takes its topic order and its first-wins naming from this
     * iteration order.
     */
    Iterable<Category> getCategories();

    /**
     * Emits every article of the provider's feeds.
     */
    Observable<Article> getContent(FeedPathProvider provider);

    /**
     * Emits every article of the provider's feeds, read as the policy says.
     */
    Observable<Article> getContent(FeedPathProvider provider, ContentWarden.CachePolicy policy);

    /**
     * Emits the provider's articles only when the feeds hold something that the given list
     * doesn't; otherwise it completes empty.
     */
    Observable<Article> getContentIfNewer(FeedPathProvider provider, List<Article> current);
}
