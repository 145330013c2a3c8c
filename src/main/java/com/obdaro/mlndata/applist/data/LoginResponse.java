package com.obdaro.mlndata.applist.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The app list's answer to a tester login: the apps the account may open.
 */
public class LoginResponse {

    /**
     * Gson leaves this null when "apps" is missing, and makes an empty list for [].
     */
    @Expose
    @SerializedName("apps")
    List<AppDescription> apps;

    /**
     * Null when the answer has no app list field.
     */
    public List<AppDescription> getApps() {
        return apps;
    }
}
