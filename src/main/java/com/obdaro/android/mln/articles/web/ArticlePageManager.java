/*
 * Contract for registering and unregistering article pages with a manager.
 */
package com.obdaro.android.mln.articles.web;

import org.jetbrains.annotations.NotNull;

public interface ArticlePageManager {

    void registerArticlePage(@NotNull ArticlePage page);

    void unregisterArticlePage(@NotNull ArticlePage page);

}
