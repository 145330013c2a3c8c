package com.obdaro.mlndata.content;

import java.util.List;

import rx.Observable;

/**
 * Serves the app's categories and the articles of their feeds.
 */
public interface ContentRetriever {

    Iterable<Category> getCategories();

    /**
     * Emits every article of the provider's feeds.
     */
    Observable<Article> getContent(FeedPathProvider provider);

    /**
     * Emits the provider's articles only when the feeds hold something that the given list
     * doesn't; otherwise it completes empty.
     */
    Observable<Article> getContentIfNewer(FeedPathProvider provider, List<Article> current);
}
