package com.obdaro.mlndata.applist.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One app that a tester account may open, as the app list's login answers it: the app's id, which
 * the app loads its content by, and its name.
 */
public class AppDescription {

    /**
     * The JSON keys are snake_case, hence SerializedName. Expose is needed for an Expose-only Gson
     * to read them.
     */
    @Expose
    @SerializedName("app_id")
    String appId;

    @Expose
    @SerializedName("name")
    String name;

    public String getAppId() {
        return appId;
    }

    public String getName() {
        return name;
    }
}
