/*
 * Stand-in for play-services-ads' AdLoader (com.google.android.gms.ads), which can't answer under
 * Robolectric. Google's ad servers can't be reached from here, so every load answers "no fill" to
 * the ad listener at once, on the caller's (main) thread. Only a test's own call (answerWith) gives
 * it an ad to answer loads of that format with instead, until reset.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

public class AdLoader {

    private static NativeContentAd contentAd;
    private static NativeCustomTemplateAd customTemplateAd;

    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public static void answerWith(NativeContentAd ad) {
        contentAd = ad;
    }

    public static void answerWith(NativeCustomTemplateAd ad) {
        customTemplateAd = ad;
    }

    public static void reset() {
        contentAd = null;
        customTemplateAd = null;
    }

    public void loadAd(PublisherAdRequest request) {
        if (builder.contentAdListener != null && contentAd != null) {
            builder.contentAdListener.onContentAdLoaded(contentAd);
        } else if (builder.customTemplateAdListener != null && customTemplateAd != null) {
            builder.customTemplateAdListener.onCustomTemplateAdLoaded(customTemplateAd);
        } else if (builder.adListener != null) {
            builder.adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public static class Builder {
        private AdListener adListener;
        private NativeContentAd.OnContentAdLoadedListener contentAdListener;
        private NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener customTemplateAdListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentAdListener = listener;
            return this;
        }

        public Builder forCustomTemplateAd(String templateId,
                                           NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener listener,
                                           NativeCustomTemplateAd.OnCustomClickListener clickListener) {
            // The template id and click listener are ignored, so a given custom ad answers any
            // template; Google's matches the id.
            customTemplateAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
