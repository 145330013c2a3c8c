package com.obdaro.mlndata.alerts.data;

import com.google.gson.annotations.Expose;

/**
 * Live tile alert record parsed by Gson. Display times are ISO-8601 strings and the target is an
 * MlnUri string.
 */
public class LiveTileAlertData {

    /**
     * Gson leaves a key that is missing from the JSON as null. Only Expose fields are read by
     * DataUtils' Gson.
     */
    @Expose
    private String title;
    @Expose
    private String targetUri;
    @Expose
    private String startDisplay;
    @Expose
    private String endDisplay;
    @Expose
    private String iconImage;
    @Expose
    private String backgroundImage;

    public String getTitle() {
        return title;
    }

    public String getTargetUri() {
        return targetUri;
    }

    public String getStartDisplay() {
        return startDisplay;
    }

    public String getEndDisplay() {
        return endDisplay;
    }

    public String getIconImage() {
        return iconImage;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }
}
