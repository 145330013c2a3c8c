/*
 * Turns CategoryData into an immutable Category: the numeric type is decoded from its string form,
 * and each SubcategoryData becomes a BaseSubcategory that is handed this category as its parent.
 * The second constructor lets a caller supply the subcategory list instead of the one in the data.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.data.CategoryData;
import com.obdaro.mlndata.content.data.SubcategoryData;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class BaseCategory extends BaseContentStructureElement implements Category {

    private List<Subcategory> subcategories;

    @Category.CategoryType
    private int type;

    private String doAppAppId;

    public BaseCategory(CategoryData categoryData) {
        this(categoryData, categoryData.getSubcategories());
    }

    public BaseCategory(CategoryData categoryData, List<SubcategoryData> subcategories) {
        super(categoryData);
        this.type = getCategoryType(categoryData.getType());
        this.doAppAppId = categoryData.getDoAppAppId();
        ImmutableList.Builder<Subcategory> builder = ImmutableList.builder();
        // Each child receives this before the subcategories field is set, so anything it reads
        // back from the category at that point sees an empty list.
        for (SubcategoryData subcategoryData : subcategories) {
            builder.add(new BaseSubcategory(this, subcategoryData));
        }
        this.subcategories = builder.build();
    }

    @Category.CategoryType
    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getDoAppAppId() {
        return doAppAppId;
    }

    @Override
    public List<Subcategory> getSubcategories() {
        if (subcategories == null) {
            subcategories = ImmutableList.of();
        }
        return ImmutableList.copyOf(subcategories);
    }

    @Override
    public String toString() {
        return toStringHelper(this)
                .add("type", getType())
                .add("doAppAppId", getDoAppAppId())
                .add("subcategories", getSubcategories())
                .toString();
    }

    @Category.CategoryType
    public static int getCategoryType(String type) {
        int categoryType;
        // Maps the type string by exact match: null, empty or "-1" give -1, "5" gives 5, "2" gives
        // 2, and any other text, such as "3" or " 5", gives 1.
        if (Strings.isNullOrEmpty(type) || type.equals("-1")) {
            categoryType = -1;
        } else if (type.equals("5")) {
            categoryType = 5;
        } else if (type.equals("2")) {
            categoryType = 2;
        } else {
            categoryType = 1;
        }
        return categoryType;
    }
}
