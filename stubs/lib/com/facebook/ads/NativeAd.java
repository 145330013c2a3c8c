/*
 * Stand-in for Facebook Audience Network 4.x's NativeAd (com.facebook.ads), which no registry
 * serves at that version. Audience Network can't be reached from here, so every load answers
 * "no fill" to the listener; the ad then has no assets. It keeps its placement, listener and the
 * view registered for interaction.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAd implements Ad {

    public static final class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final String placementId;
    private AdListener listener;
    private View registeredView;
    private boolean destroyed;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (destroyed) {
            throw new IllegalStateException("Ad was destroyed");
        }
        if (listener != null) {
            listener.onError(this, AdError.NO_FILL);
        }
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    /**
     * Only keeps the view; Audience Network also makes it clickable and tracks impressions on it.
     */
    public void registerViewForInteraction(View view) {
        registeredView = view;
    }

    public void unregisterView() {
        registeredView = null;
    }

    @Override
    public void destroy() {
        destroyed = true;
        unregisterView();
        listener = null;
    }
}
