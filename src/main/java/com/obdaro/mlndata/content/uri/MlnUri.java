package com.obdaro.mlndata.content.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;

import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

import rx.functions.Func1;

/**
 * A place in the app's content: a category, a subcategory or an article. A null filter means that
 * the uri doesn't narrow that level. {@link MlnUris} documents the string form.
 */
public interface MlnUri extends Serializable {

    /**
     * Null for a uri that names no article, so every article of the matched subcategories is kept.
     */
    @Nullable
    Func1<Article, Boolean> getArticleFilter();

    @Nullable
    Func1<Subcategory, Boolean> getSubcategoryFilter();

    /**
     * MlnNavUri and MlnJumpUri always return a filter here.
     */
    @Nullable
    Func1<Category, Boolean> getCategoryFilter();

    /**
     * The string form, which {@link MlnUris#parseUri(String)} reads back.
     */
    String asStringUrl();
}
