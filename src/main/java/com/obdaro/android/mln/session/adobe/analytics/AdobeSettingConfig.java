/*
 * Holds the Adobe metrics switch; if the JSON omits enabled, it stays false.
 */
package com.obdaro.android.mln.session.adobe.analytics;

import com.google.gson.annotations.Expose;

/**
 * The ADOBE_METRICS_CONFIG setting: {"enabled": true}.
 */
public class AdobeSettingConfig {
    @Expose
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
