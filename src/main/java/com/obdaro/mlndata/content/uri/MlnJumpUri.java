/*
 * Points at an article by guid within the subcategories of one SubcategoryType, whichever category
 * holds them. MlnUris applies its three filters level by level: a category passes if any of its
 * subcategories has the type, a subcategory passes on its type, and an article passes on its guid.
 * asStringUrl writes the jump form that MlnUris.parseUri reads back.
 */
package com.obdaro.mlndata.content.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Preconditions;

import org.jetbrains.annotations.NotNull;

import rx.functions.Func1;

/**
 * Points at an article in whichever subcategory of the given type holds it, such as a pushed
 * article in the push subcategory.
 */
public class MlnJumpUri implements MlnUri {

    private final SubcategoryType type;
    private final String guid;

    public MlnJumpUri(@NotNull SubcategoryType type, @NotNull String guid) {
        // Both fields are non-null from here on, so the filters below need no null checks.
        this.type = Preconditions.checkNotNull(type);
        this.guid = Preconditions.checkNotNull(guid);
    }

    @Override
    public Func1<Article, Boolean> getArticleFilter() {
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                return guid.equals(article.getGuid());
            }
        };
    }

    @Override
    public Func1<Subcategory, Boolean> getSubcategoryFilter() {
        return new Func1<Subcategory, Boolean>() {
            @Override
            public Boolean call(Subcategory subcategory) {
                return subcategory.getSubcategoryType() == type;
            }
        };
    }

    @Override
    public Func1<Category, Boolean> getCategoryFilter() {
        // Reusing the subcategory filter keeps both levels in step; a category with no subcategory
        // of the type is rejected.
        final Func1<Subcategory, Boolean> subcategoryFilter = getSubcategoryFilter();
        return new Func1<Category, Boolean>() {
            @Override
            public Boolean call(Category category) {
                for (Subcategory subcategory : category.getSubcategories()) {
                    if (subcategoryFilter.call(subcategory)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Override
    public String asStringUrl() {
        return MlnUris.toString(MlnUris.JUMP, String.valueOf(SubcategoryType.getTypeId(type)), guid, null);
    }

    @Override
    public String toString() {
        return asStringUrl();
    }
}
