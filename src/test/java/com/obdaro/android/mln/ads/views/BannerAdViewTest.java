/*
 * Checks with Robolectric that BannerAdView places an ad below the banner's own top padding and
 * stretches it down to the banner's measured bottom.
 */
package com.obdaro.android.mln.ads.views;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BannerAdViewTest {

    @Test
    public void theAdSitsBelowTheTopPaddingWithinTheBanner() {
        BannerAdView banner = new BannerAdView(RuntimeEnvironment.getApplication());
        banner.setPadding(0, 20, 0, 0);
        View ad = new View(RuntimeEnvironment.getApplication());
        banner.setAd(ad, "banner-1");
        // The width is fixed at 1080 and the height is left unspecified, so the banner picks its
        // own height. With 20 of top padding and none at the bottom, the ad must then run from 20
        // down to that height.
        banner.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        banner.layout(0, 0, banner.getMeasuredWidth(), banner.getMeasuredHeight());

        assertEquals(20, ad.getTop());
        assertEquals(banner.getMeasuredHeight(), ad.getBottom());
    }
}
