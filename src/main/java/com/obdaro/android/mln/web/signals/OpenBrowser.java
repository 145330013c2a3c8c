/*
 * Signal that opens its target url with an ACTION_VIEW intent started as an activity; the
 * subcategory, article and candidates passed to getIntent are not used.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

public class OpenBrowser extends OpenSignal {
    private String url;

    /**
     * The url is stored as given, including null when the signal's url parameter was missing.
     */
    public OpenBrowser(String targetUrl) {
        this.url = targetUrl;
    }

    @Override
    public Optional<Intent> getIntent(Context context, Subcategory subcategory, Article article, @Nullable ImmutableList<Article> candidates) {
        Optional<Intent> browser = Optional.absent();
        // Anything thrown while building the intent is swallowed and reported as absent rather
        // than propagated.
        try {
            Intent browserIntent = new Intent();
            browserIntent.setAction(android.content.Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            browser = Optional.of(browserIntent);
        } catch (Throwable ignored) {
        }
        return browser;
    }

    @Override
    public void handleIntent(Context context, Intent intent) {
        context.startActivity(intent);
    }

    public String getTargetUrl() {
        return url;
    }
}
