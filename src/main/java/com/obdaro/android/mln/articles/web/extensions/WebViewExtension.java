package com.obdaro.android.mln.articles.web.extensions;

import android.support.annotation.NonNull;
import android.webkit.WebView;

/**
 * A piece of URL handling that an {@link ExtensibleWebClient} asks about every URL a page wants to
 * load.
 */
public interface WebViewExtension {

    enum ProcessingStatus {
        /** Not this extension's URL; the next extension, or the client, deals with it. */
        CONTINUE,
        /** The extension took care of the URL; nothing else loads it. */
        HANDLED
    }

    /**
     * Called for each URL the page is about to load; returns HANDLED when this extension dealt
     * with it, else CONTINUE.
     */
    @NonNull
    ProcessingStatus processUrlLoad(WebView view, String url);
}
