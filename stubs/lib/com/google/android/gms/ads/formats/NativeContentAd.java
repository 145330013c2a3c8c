/*
 * Stand-in for play-services-ads' NativeContentAd (com.google.android.gms.ads.formats): a native
 * content ad's assets. Only a test builds one, to hand to AdLoader.answerWith.
 */
package com.google.android.gms.ads.formats;

import java.util.List;

/**
 * Unlike play-services-ads, where NativeContentAd is abstract and the SDK makes it, this stub is
 * concrete and gets its assets through its constructor.
 */
public class NativeContentAd extends NativeAd {

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    private final CharSequence headline;
    private final CharSequence body;
    private final List<NativeAd.Image> images;
    private final CharSequence callToAction;
    private final CharSequence advertiser;

    public NativeContentAd(CharSequence headline, CharSequence body, List<NativeAd.Image> images,
                           CharSequence callToAction, CharSequence advertiser) {
        this.headline = headline;
        this.body = body;
        this.images = images;
        this.callToAction = callToAction;
        this.advertiser = advertiser;
    }

    public CharSequence getHeadline() {
        return headline;
    }

    public CharSequence getBody() {
        return body;
    }

    public List<NativeAd.Image> getImages() {
        return images;
    }

    public CharSequence getCallToAction() {
        return callToAction;
    }

    public CharSequence getAdvertiser() {
        return advertiser;
    }
}
