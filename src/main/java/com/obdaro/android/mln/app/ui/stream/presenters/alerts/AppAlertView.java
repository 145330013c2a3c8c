package com.obdaro.android.mln.app.ui.stream.presenters.alerts;

import android.support.annotation.Nullable;

import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnUri;

/**
 * A cell showing an alert: its title over a background image, an icon, and a tint for how severe
 * it is.
 */
public interface AppAlertView {

    enum Icon {
        NEWS,
        WEATHER,
        DEFAULT
    }

    enum Severity {
        LOW,
        MEDIUM,
        HIGH
    }

    void setAlertTitle(String title);

    void setBackground(@Nullable String backgroundImage);

    /**
     * Null shows the stream's own tint.
     */
    void setSeverity(@Nullable Severity severity);

    void setIcon(@Nullable String iconUrl);

    void setIcon(@Nullable Icon icon);

    /**
     * Opens the uris as one stack of screens, the last on top.
     */
    void launchUri(MlnUri... uris);

    void launchClickAction(ClickAction action);
}
