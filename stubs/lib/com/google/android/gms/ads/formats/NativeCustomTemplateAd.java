/*
 * Stand-in for play-services-ads' NativeCustomTemplateAd (com.google.android.gms.ads.formats): a
 * native ad of a custom template, its assets (an Image or a CharSequence) named by the template.
 * Only a test builds one, to hand to AdLoader.answerWith; the ad keeps the impressions and the
 * clicks it is told of.
 */
package com.google.android.gms.ads.formats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NativeCustomTemplateAd {

    public interface OnCustomTemplateAdLoadedListener {
        void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad);
    }

    public interface OnCustomClickListener {
        void onCustomClick(NativeCustomTemplateAd ad, String assetName);
    }

    private final Map<String, ?> assets;
    private final List<String> clickedAssets = new ArrayList<>();
    private int impressions;

    public NativeCustomTemplateAd(Map<String, ?> assets) {
        this.assets = assets;
    }

    public NativeAd.Image getImage(String assetName) {
        final Object asset = assets.get(assetName);
        return asset instanceof NativeAd.Image ? (NativeAd.Image) asset : null;
    }

    public CharSequence getText(String assetName) {
        final Object asset = assets.get(assetName);
        return asset instanceof CharSequence ? (CharSequence) asset : null;
    }

    public void performClick(String assetName) {
        // Only recorded for tests to read; Google's reports the click to the ad server.
        clickedAssets.add(assetName);
    }

    public void recordImpression() {
        impressions++;
    }

    public List<String> getClickedAssets() {
        return clickedAssets;
    }

    public int getImpressions() {
        return impressions;
    }
}
