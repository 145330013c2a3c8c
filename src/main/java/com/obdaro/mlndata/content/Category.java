package com.obdaro.mlndata.content;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * A top level grouping of subcategories, as shown on the home screen.
 */
public interface Category extends ContentStructureElement {

    /**
     * The type codes that BaseCategory.getCategoryType gives: -1, 1, 2 or 5.
     */
    @IntDef({-1, 1, 2, 5})
    @Retention(RetentionPolicy.SOURCE)
    @interface CategoryType {
    }

    /**
     * Always one of the CategoryType codes.
     */
    @CategoryType
    int getType();

    String getDoAppAppId();

    List<Subcategory> getSubcategories();
}
