package com.obdaro.android.mln.articles.web.extensions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Web client whose URL handling is made of {@link WebViewExtension}s. A URL it is asked about goes
 * to the extensions in the order they were added, and the first that handles it ends the load; a
 * URL that none of them handles is opened outside the WebView, by whichever app views it.
 */
public class ExtensibleWebClient extends WebViewClient {

    private final List<WebViewExtension> extensions = new ArrayList<>();

    public ExtensibleWebClient() {
        super();
    }

    public void addExtension(WebViewExtension extension) {
        extensions.add(extension);
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        for (WebViewExtension extension : extensions) {
            if (extension.processUrlLoad(view, url) == WebViewExtension.ProcessingStatus.HANDLED) {
                return true;
            }
        }
        openExternally(view.getContext(), url);
        // Returns true even for external URLs, so the WebView never loads a URL on its own.
        return true;
    }

    private static void openExternally(Context context, String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity context needs NEW_TASK, or startActivity
            // throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A URL that no installed app can view is only logged, and the page stays as it was.
            Timber.w("No app opens %s", url);
        }
    }
}
