package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;

/**
 * Fields that category and subcategory records share. Order and live are strings in the JSON.
 */
public class ContentStructureElementData {

    @Expose
    private String id;
    @Expose
    private String name;
    @Expose
    private String image;
    @Expose
    private String description;
    /**
     * Strings as they arrive in the JSON, so a missing key reads as null and a non-numeric value
     * is not rejected here.
     */
    @Expose
    private String order;
    @Expose
    private String live;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    public String getOrder() {
        return order;
    }

    public String getLive() {
        return live;
    }
}
