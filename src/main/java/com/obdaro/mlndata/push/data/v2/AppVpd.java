package com.obdaro.mlndata.push.data.v2;

import com.google.gson.annotations.Expose;

/**
 * The app version and the device platform that a push registration reports.
 */
public class AppVpd {

    @Expose private final String appVersion;
    @Expose private final String device;
    @Expose private final String sdkInt;
    @Expose private final String osRelease;

    /**
     * The four values are stored as given; none is checked or defaulted, so a null stays null.
     */
    public AppVpd(String appVersion, String device, String sdkInt, String osRelease) {
        this.appVersion = appVersion;
        this.device = device;
        this.sdkInt = sdkInt;
        this.osRelease = osRelease;
    }
}
