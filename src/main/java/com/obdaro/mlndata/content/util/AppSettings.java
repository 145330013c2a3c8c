package com.obdaro.mlndata.content.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the app setting keys that SettingRetriever reads.
 */
public final class AppSettings {

    private AppSettings() {
    }

    /**
     * SOURCE retention: the marker is dropped at compilation and cannot be read at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Key {
    }
}
