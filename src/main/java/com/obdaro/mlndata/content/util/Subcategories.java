/*
 * Builds an Rx filter that passes subcategories of one SubcategoryType by comparing enum
 * constants; MlnJumpUri applies the same test at its subcategory level.
 */
package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;

import rx.functions.Func1;

/**
 * Filters over subcategories.
 */
public final class Subcategories {

    private Subcategories() {
    }

    public static Func1<Subcategory, Boolean> getTypeFilter(final SubcategoryType type) {
        return new Func1<Subcategory, Boolean>() {
            @Override
            public Boolean call(Subcategory subcategory) {
                return subcategory.getSubcategoryType() == type;
            }
        };
    }
}
