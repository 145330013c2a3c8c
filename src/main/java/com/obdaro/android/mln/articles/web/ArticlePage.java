package com.obdaro.android.mln.articles.web;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;

import java.util.List;

/**
 * One page of the article reader. Pages register with their {@link ArticlePageManager}, which hands
 * them the subcategory's articles and passes on font size changes.
 */
public interface ArticlePage {

    /**
     * @return true when the page used the back press itself, e.g. to go back inside its web view
     */
    boolean shouldOverrideBackPressed();

    /**
     * The articles of the subcategory being read; the page shows its own article from them.
     */
    void setContent(Subcategory subcategory, List<Article> articles);

    /**
     * Shows the article in the font size of this index (0 smallest to 4 largest).
     */
    void setFontSizeIndex(int fontSizeIndex);

    /**
     * Builds and loads the page's article again, e.g. after a sign-in inside the page.
     */
    void reloadContent();
}
