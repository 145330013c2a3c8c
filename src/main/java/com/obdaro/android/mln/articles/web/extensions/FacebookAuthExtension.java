/*
 * Intercepts page loads in the article WebView during Facebook login. Login, checkpoint and other
 * login_success URLs load in the same view and are reported as handled. A login_success URL
 * without "next" that carries the "#_=_" or "?_rdr" marker instead makes the article page reload
 * its content. Any other URL returns CONTINUE so other handling can proceed.
 */
package com.obdaro.android.mln.articles.web.extensions;

import android.support.annotation.NonNull;
import android.webkit.WebView;

import com.obdaro.android.mln.articles.web.ArticlePage;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class FacebookAuthExtension implements WebViewExtension {
    WeakReference<ArticlePage> wActivePage = new WeakReference<>(null);
    public FacebookAuthExtension(ArticlePage activePage) {
        this.wActivePage = new WeakReference<>(activePage);

    }

    @NonNull
    @Override
    public ProcessingStatus processUrlLoad(WebView view, String url) {
        Timber.d("Loading other url:" + url);
        ProcessingStatus res = ProcessingStatus.HANDLED;
        // Branch order matters: the two login_success checks with markers must come before the
        // general login_success branch, or those URLs would just load instead of triggering a
        // reload.
        if (url.startsWith("https://m.facebook.com/login.php") && url.contains("next")) {
            view.loadUrl(url);
        } else if (url.startsWith("https://m.facebook.com/plugins/login_success.php") && !url.contains("next") && url.contains("#_=_")) {
            reloadArticlePage();
        } else if (url.startsWith("https://m.facebook.com/plugins/login_success.php") && !url.contains("next") && url.contains("?_rdr")) {
            reloadArticlePage();
        } else if (url.startsWith("https://m.facebook.com/plugins/login_success.php")) {
            view.loadUrl(url);
        } else if (url.startsWith("https://m.facebook.com/checkpoint")) {
            view.loadUrl(url);
        } else {
            res = ProcessingStatus.CONTINUE;
        }
        return res;
    }

    /**
     * The page is held only weakly; if it has already been collected, nothing reloads, but the URL
     * was still reported as handled.
     */
    private void reloadArticlePage() {
        final ArticlePage page = wActivePage.get();
        if (null != page) {
            page.reloadContent();
        }
    }
}
