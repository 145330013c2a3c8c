/*
 * A Gson-bound category record that carries its subcategory records and its type as raw strings.
 */
package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * Category record parsed by Gson, with its subcategories embedded.
 */
public class CategoryData extends ContentStructureElementData {

    /**
     * This defaults to an empty list, so a category with no "subcategories" key still iterates
     * safely.
     */
    @Expose
    private List<SubcategoryData> subcategories = Collections.emptyList();
    @Expose
    private String type;
    /**
     * The JSON key is "doapp_app_id", not the field name.
     */
    @Expose
    @SerializedName("doapp_app_id")
    private String doAppAppId;

    public List<SubcategoryData> getSubcategories() {
        return subcategories;
    }

    public String getType() {
        return type;
    }

    public String getDoAppAppId() {
        return doAppAppId;
    }
}
