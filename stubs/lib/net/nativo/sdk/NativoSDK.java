/*
 * Stand-in for the Nativo SDK (net.nativo.sdk), which no registry serves. Nativo's ad servers
 * can't be reached from here, so every section answers "no fill"; the SDK keeps the views that
 * ads are registered on, as the real one tracks them.
 */
package net.nativo.sdk;

import android.content.Context;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public final class NativoSDK {
    private static final NativoSDK SDK = new NativoSDK();

    private final Map<View, NtvAdData> registeredViews = new WeakHashMap<>();

    private NativoSDK() {
    }

    public static NativoSDK getSDK() {
        return SDK;
    }

    public void prefetchAdForSection(Context context, String sectionUrl, NtvAdListener listener) {
        if (sectionUrl == null || sectionUrl.isEmpty()) {
            listener.onAdFailed(sectionUrl, "No section URL");
        } else {
            listener.onAdFailed(sectionUrl, "No fill for section " + sectionUrl);
        }
    }

    public synchronized void registerAdView(View view, NtvAdData ad) {
        registeredViews.put(view, ad);
    }

    public synchronized void unregisterAdView(View view) {
        registeredViews.remove(view);
    }
}
