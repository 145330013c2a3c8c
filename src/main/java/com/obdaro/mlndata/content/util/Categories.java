/*
 * Holds a shared Guava function from a category to its subcategories, which MlnUris uses with
 * transformAndConcat to flatten categories into one subcategory sequence.
 */
package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Function;

/**
 * Functions over categories.
 */
public final class Categories {

    public static final Function<Category, ? extends Iterable<Subcategory>> TO_SUBCATS =
            new Function<Category, Iterable<Subcategory>>() {
                @Override
                public Iterable<Subcategory> apply(Category category) {
                    return category.getSubcategories();
                }
            };

    private Categories() {
    }
}
