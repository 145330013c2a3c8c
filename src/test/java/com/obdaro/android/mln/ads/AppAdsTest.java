/*
 * Runs the whole app under Robolectric through AppHost and checks where its ads appear and what
 * they report. Before each test the user is marked as onboarded. A test then launches the router
 * intent, and the host settles on the home screen before the test inspects the stream, the latest
 * dialog or the reader. Impression counts are read back from the ad server through the app's
 * network service. An ad given to DFP with AdLoader.answerWith is cleared after each test. The
 * waiting helpers idle the main looper and sleep, so background loads and Picasso deliveries can
 * finish.
 */
package com.obdaro.android.mln.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.ads.networks.dfp.stream.DfpStreamAdViewHolder;
import com.obdaro.android.mln.ads.views.BannerAdView;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.articles.web.ViewArticleSetActivity;
import com.obdaro.android.mln.frontpage.AppOpenAdDialog;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.network.OkNetwork;
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter;
import com.ixrotor.android.mln.views.StreamFooterViewGroup;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ads as the running app shows them, with the sample ad configuration: DFP first in each slot
 * (it has no fill here unless a test gives its stand-in an ad), then the MLN network of the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class AppAdsTest {

    /**
     * The ad id is appended to this base, and impressions parses the response body as a plain
     * integer.
     */
    private static final String IMPRESSIONS = "http://api.example/ad_serve/mln/YOUR_APP_ID/impressions?ad=";

    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh host with an
     * empty back stack.
     */
    private final AppHost host = new AppHost();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void onboarded() {
        // Stored in the app's shared preferences before every test, so each launch starts from the
        // onboarded state.
        Persistence.setUserHasOnboarded(MobileLocalNews.getSharedPreferences(app), true);
    }

    @After
    public void noMoreDfpAds() {
        // Drops any ad set with answerWith, so DFP requests in the next test again get no fill.
        AdLoader.reset();
    }

    private Activity launch() {
        // Starts the app as a launcher would, with ACTION_MAIN aimed at RouterActivity, and
        // returns whatever screen the host settles on.
        return host.launch(new Intent(Intent.ACTION_MAIN).setClass(app, RouterActivity.class));
    }

    private static void waitUntil(BooleanSupplier condition) {
        // The condition is checked before each round, and there are at most 500 rounds of 20 ms of
        // looper time plus a 20 ms sleep, about 20 s in all; the assertion after the loop then
        // fails if the condition never became true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // The clock moves too, for work that waits on it, such as Picasso's batched deliveries.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The real sleep gives background threads, such as network fetches, time to
                // progress while the main looper is not being run.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int impressions(String adId) {
        // Blocks on a single response body; a body that is not a number makes parseInt throw and
        // fails the test.
        return Integer.parseInt(MobileLocalNews.getNetworkService().getUrl(IMPRESSIONS + adId)
                .compose(OkNetwork.AS_STRING).toBlocking().single());
    }

    @Test
    public void theHomeScreenShowsTheFrontPageAdFromTheWaterfall() {
        Activity home = launch();
        RecyclerView stream = home.findViewById(R.id.home_stream);
        List<String> ids = new ArrayList<>();
        // Collects every cell's data id in adapter order, so the index of an id is its position in
        // the stream.
        for (int i = 0; i < stream.getAdapter().getItemCount(); i++) {
            ids.add(((StreamDataListAdapter) stream.getAdapter()).getCell(i).getData().getId());
        }
        // After the live tile, the news alert and the first category's tile.
        assertEquals(ids.toString(), 3, ids.indexOf("mln-feed-mln-native-bank"));
    }

    @Test
    public void theReaderShowsItsBannerAndTheServerCountsItsImpression() {
        launch();
        // The server's count may already include impressions from earlier tests, so the wait looks
        // for an increase over this value, not a fixed number.
        int before = impressions("mln-banner-festival");
        // The reader is launched on the same host, so it goes on top of the home screen that is
        // already there.
        Activity reader = host.launch(ViewArticleSetActivity.newIntent(app, new MlnNavUri("1", "11", "top-1")));
        waitUntil(() -> impressions("mln-banner-festival") > before);
        BannerAdView banner = find(reader.findViewById(android.R.id.content));
        assertNotNull(banner);
        assertTrue(banner.isAttachedToWindow());
    }

    private static BannerAdView find(View view) {
        // Searches depth first, visiting children in index order, and returns the first banner
        // found, or null when the subtree has none.
        if (view instanceof BannerAdView) {
            return (BannerAdView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BannerAdView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static NativeAd.Image image(String name) {
        // The name chooses a file on the content server, such as photo-red.png.
        return new NativeAd.Image(Uri.parse("http://api.example/content/v1/images/" + name));
    }

    private static boolean isRed(int color) {
        // The loose bounds accept #C62828 after RGB_565 rounding: red 0xC6 = 198 stays above 150,
        // while green and blue 0x28 = 40 stay below 60 even after a few units of drift.
        return Color.red(color) > 150 && Color.green(color) < 60 && Color.blue(color) < 60;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // so the shown image's pixels can be read
    public void theAppOpenAdFromDfpShowsOnceOverTheHomeScreen() {
        // The keys name the template's assets; the dialog shows "CallToAction" as text and "Image"
        // as the picture.
        Map<String, Object> assets = new HashMap<>();
        assets.put("Image", image("photo-red.png"));
        assets.put("CallToAction", "Get tickets");
        NativeCustomTemplateAd dfpAd = new NativeCustomTemplateAd(assets);
        // DFP requests get this ad until noMoreDfpAds resets the loader after the test.
        AdLoader.answerWith(dfpAd);
        launch();
        Dialog ad = ShadowDialog.getLatestDialog();
        // String.valueOf puts whatever dialog appeared instead, or null, into the failure message.
        assertTrue(String.valueOf(ad), ad instanceof AppOpenAdDialog && ad.isShowing());
        TextView callToAction = ad.findViewById(R.id.app_open_ad_call_to_action);
        assertEquals("Get tickets", callToAction.getText().toString());
        ImageView image = ad.findViewById(R.id.app_open_ad_image);
        // photo-red.png is all #C62828 (a little off once Picasso decodes it as RGB_565).
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && isRed(((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(10, 10)));
        // Checked only after the image has loaded, and it must be exactly one impression, not one
        // per redraw.
        assertEquals(1, dfpAd.getImpressions());
        List<String> screens = new ArrayList<>();
        // Gathers the screen name field "&cd" from every hit the tracker recorded; the frequency
        // check then fails on a screen view sent twice as well as on none.
        for (Map<String, String> hit : GoogleAnalytics.getInstance(app).getTracker("UA-10000001-1").getHits()) {
            screens.add(hit.get("&cd"));
        }
        assertEquals(screens.toString(), 1, Collections.frequency(screens, "AppOpen Ad Screen"));

        image.performClick();
        // A click on the image must be reported against the "Image" asset and must also close the
        // dialog.
        assertEquals(Collections.singletonList("Image"), dfpAd.getClickedAssets());
        assertFalse(ad.isShowing());
        // Opening the home screen again must not show a new dialog; the latest dialog is still the
        // same instance, so the ad is not shown a second time.
        host.launch(HomeScreenActivity.newIntent(app));
        assertSame(ad, ShadowDialog.getLatestDialog());
    }

    @Test
    public void anAppOpenAdWithoutAnImageIsDropped() {
        // The template has a call to action but no "Image" asset.
        AdLoader.answerWith(new NativeCustomTemplateAd(Collections.singletonMap("CallToAction", "Get tickets")));
        launch();
        // getLatestDialog may return null, and instanceof is false for null, so this passes
        // whether no dialog or some other dialog was shown.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AppOpenAdDialog);
    }

    @Test
    @Config(qualifiers = "h1200dp") // tall enough to lay out the ad's cell
    public void aDfpContentAdTakesTheFrontPageSlotBeforeMln() {
        // The arguments are, in order, headline, body, images, call to action and advertiser, as
        // the assertions below read them back.
        NativeContentAd dfpAd = new NativeContentAd("Fall festival", "Rides, food and music all weekend.",
                Collections.singletonList(image("photo-blue.png")), "Get tickets", "County Fair");
        AdLoader.answerWith(dfpAd);
        RecyclerView stream = launch().findViewById(R.id.home_stream);
        // Position 3 is the front page's ad slot, after the live tile, the news alert and the
        // first category tile; this returns null unless the cell has been laid out, which is why
        // the screen is made tall.
        RecyclerView.ViewHolder cell = stream.findViewHolderForAdapterPosition(3);
        assertTrue(String.valueOf(cell), cell instanceof DfpStreamAdViewHolder);
        View view = cell.itemView;
        // The title shows the headline with "Ad " before it.
        assertEquals("Ad Fall festival", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("Rides, food and music all weekend.", ((TextView) view.findViewById(R.id.description)).getText().toString());
        assertEquals("Get tickets", ((TextView) view.findViewById(R.id.call_to_action)).getText().toString());
        assertEquals("County Fair", ((StreamFooterViewGroup) view.findViewById(R.id.stream_footer)).getText().toString());
        // The content ad view must hold the same object that was given to answerWith.
        assertSame(dfpAd, ((NativeContentAdView) view.findViewById(R.id.dfp_content_ad_view)).getNativeAd());
    }
}
