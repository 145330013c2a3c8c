package com.obdaro.android.mln.web.browser;

import android.support.annotation.Nullable;
import android.webkit.GeolocationPermissions;

/**
 * The chrome client of the app's web pages: fullscreen video goes to the given callback, and
 * pages may ask for the device location (weather and traffic pages center on it), which the app
 * holds the permission for.
 */
public class DefaultChromeClient extends WebBrowserChromeClient {

    /**
     * A null callback is allowed; the page's fullscreen requests are then dismissed at once.
     */
    public DefaultChromeClient(@Nullable WebViewVideoSupportCallback callback) {
        super(callback);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Every origin that asks is granted at once. False means the grant is not remembered, so
        // the next request comes here again.
        callback.invoke(origin, true, false);
    }
}
