/*
 * Gson model of one subcategory, adding path, device, push and count fields to the shared
 * structure-element data; several fields map to snake_case or capitalised JSON keys through
 * @SerializedName.
 */
package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SubcategoryData extends ContentStructureElementData {

    @Expose
    private String path;
    /**
     * Both lists start empty so that a subcategory whose JSON lacks the key yields an empty list
     * rather than null.
     */
    @Expose
    private List<String> mergePaths = Collections.emptyList();
    @Expose
    @SerializedName("Device")
    private List<String> devices = Collections.emptyList();
    @Expose
    @SerializedName("subcategory_type_id")
    private String type;
    @Expose
    private String metered;
    @Expose
    private String pushAudienceId;
    @Expose
    @SerializedName("default_photo_url")
    private String defaultImage;
    @Expose
    @SerializedName("item_count")
    @Nullable
    private Integer itemCount;

    public String getPath() {
        return this.path;
    }

    public List<String> getMergePaths() {
        return this.mergePaths;
    }

    public List<String> getDevices() {
        return this.devices;
    }

    public String getType() {
        return this.type;
    }

    public String getMetered() {
        return this.metered;
    }

    public String getPushAudienceId() {
        return this.pushAudienceId;
    }

    public String getDefaultImage() {
        return this.defaultImage;
    }

    /**
     * An absent count reads as 0, and isCountable tells this apart from a real 0: no item_count
     * gives false and 0, while item_count 0 gives true and 0.
     */
    public int getItemCount() {
        return itemCount != null ? itemCount : 0;
    }

    public boolean isCountable() {
        return itemCount != null;
    }
}
