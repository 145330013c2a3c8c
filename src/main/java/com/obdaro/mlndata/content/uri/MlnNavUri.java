/*
 * Points at a category, optionally one subcategory in it, and optionally one article there, all by
 * id. Its filters narrow only the levels it names. Without a subcategory id the subcategory filter
 * is null, so every subcategory of the category passes. Without a guid the article filter is null.
 * asStringUrl writes the nav form that MlnUris.parseUri reads back.
 */
package com.obdaro.mlndata.content.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Preconditions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rx.functions.Func1;

/**
 * Points at a category, one of its subcategories, or an article of that subcategory, by id.
 */
public class MlnNavUri implements MlnUri {

    private final String categoryId;
    private final String subcategoryId;
    private final String guid;

    public MlnNavUri(@NotNull String categoryId, @Nullable String subcategoryId) {
        this(categoryId, subcategoryId, null);
    }

    /**
     * A guid needs a subcategory id, since articles are found through their subcategory's feeds.
     */
    public MlnNavUri(@NotNull String categoryId, @Nullable String subcategoryId, @Nullable String guid) {
        Preconditions.checkNotNull(categoryId, "A nav uri needs a category id");
        // Rejects, for example, category "news" with guid "g" but no subcategory, because
        // MlnUris.toString writes the third part only after a second one, so the guid would be
        // lost.
        Preconditions.checkArgument(guid == null || subcategoryId != null, "A nav uri with an article needs a subcategory id");
        this.categoryId = categoryId;
        this.subcategoryId = subcategoryId;
        this.guid = guid;
    }

    @Nullable
    @Override
    public Func1<Article, Boolean> getArticleFilter() {
        if (guid == null) {
            return null;
        }
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                return guid.equals(article.getGuid());
            }
        };
    }

    @Nullable
    @Override
    public Func1<Subcategory, Boolean> getSubcategoryFilter() {
        if (subcategoryId == null) {
            return null;
        }
        return new Func1<Subcategory, Boolean>() {
            @Override
            public Boolean call(Subcategory subcategory) {
                // The parent check stops a subcategory id that repeats under another category from
                // matching.
                return subcategoryId.equals(subcategory.getId())
                        && categoryId.equals(subcategory.getParent().getId());
            }
        };
    }

    @Override
    public Func1<Category, Boolean> getCategoryFilter() {
        return new Func1<Category, Boolean>() {
            @Override
            public Boolean call(Category category) {
                return categoryId.equals(category.getId());
            }
        };
    }

    @Override
    public String asStringUrl() {
        return MlnUris.toString(MlnUris.NAV, categoryId, subcategoryId, guid);
    }

    @Override
    public String toString() {
        return asStringUrl();
    }
}
