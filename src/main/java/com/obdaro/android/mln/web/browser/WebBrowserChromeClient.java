package com.obdaro.android.mln.web.browser;

import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebChromeClient;

import java.lang.ref.WeakReference;

/**
 * Chrome client that hands a page's fullscreen video (the custom view a WebView shows for it) to
 * a callback that can show it. Without a callback the page is told at once that the custom view
 * was hidden, so it keeps playing inline.
 */
public class WebBrowserChromeClient extends WebChromeClient {

    /**
     * Shows and hides a page's fullscreen video view.
     */
    public interface WebViewVideoSupportCallback {
        void onShowCustomView(View view, CustomViewCallback callback);

        void onHideCustomView();
    }

    /**
     * Held weakly, so a WebView that outlives the screen showing its videos doesn't keep it.
     */
    private final WeakReference<WebViewVideoSupportCallback> wCallback;

    public WebBrowserChromeClient(@Nullable WebViewVideoSupportCallback callback) {
        // A null callback gives an empty reference, which is handled the same as a callback that
        // has since been collected.
        wCallback = new WeakReference<>(callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Read once into a local so the null check and the call see the same object, even if the
        // reference is cleared in between.
        final WebViewVideoSupportCallback videoSupport = wCallback.get();
        if (videoSupport != null) {
            videoSupport.onShowCustomView(view, callback);
        } else {
            // Dismiss at once, so the page goes back to inline playback.
            callback.onCustomViewHidden();
        }
    }

    @Override
    public void onHideCustomView() {
        final WebViewVideoSupportCallback videoSupport = wCallback.get();
        // When the callback is gone, nothing is told to hide.
        if (videoSupport != null) {
            videoSupport.onHideCustomView();
        }
    }
}
