/*
 * Gives a Guava function that flattens categories into the subcategories matching a category id
 * and subcategory id pair, suited to transformAndConcat.
 */
package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.Objects;

/**
 * Lookups in the content tree.
 */
public final class ContentUtils {

    private ContentUtils() {
    }

    /**
     * Maps the category with the given id to its subcategories with the given id, and any other
     * category to nothing.
     */
    public static Function<Category, Iterable<Subcategory>> getSubcategoryItr(final String categoryId, final String subcategoryId) {
        return new Function<Category, Iterable<Subcategory>>() {
            @Override
            public Iterable<Subcategory> apply(Category category) {
                // Objects.equals allows null ids, so a null categoryId matches only a category
                // whose id is null.
                if (!Objects.equals(categoryId, category.getId())) {
                    return ImmutableList.of();
                }
                // The filtered view is lazy and rereads the category's subcategories on each
                // iteration; if several subcategories share the id, all of them pass.
                return FluentIterable.from(category.getSubcategories())
                        .filter(new Predicate<Subcategory>() {
                            @Override
                            public boolean apply(Subcategory subcategory) {
                                return Objects.equals(subcategoryId, subcategory.getId());
                            }
                        });
            }
        };
    }
}
