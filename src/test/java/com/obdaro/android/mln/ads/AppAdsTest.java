package com.obdaro.android.mln.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.ads.mediation.AdResponse;
import com.obdaro.android.mln.ads.views.BannerAdView;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.articles.web.ViewArticleSetActivity;
import com.obdaro.android.mln.frontpage.AppOpenAdDialog;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.view.AppOpenAdViewEvent;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.network.OkNetwork;
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import rx.Completable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ads as the running app shows them, with the sample ad configuration: DFP first in each slot
 * (it has no fill here), then the MLN network of the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class AppAdsTest {

    private static final String IMPRESSIONS = "http://api.example/ad_serve/mln/YOUR_APP_ID/impressions?ad=";

    private final AppHost host = new AppHost();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void onboarded() {
        Persistence.setUserHasOnboarded(MobileLocalNews.getSharedPreferences(app), true);
    }

    private Activity launch() {
        return host.launch(new Intent(Intent.ACTION_MAIN).setClass(app, RouterActivity.class));
    }

    private static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int impressions(String adId) {
        return Integer.parseInt(MobileLocalNews.getNetworkService().getUrl(IMPRESSIONS + adId)
                .compose(OkNetwork.AS_STRING).toBlocking().single());
    }

    @Test
    public void theHomeScreenShowsTheFrontPageAdFromTheWaterfall() {
        Activity home = launch();
        RecyclerView stream = home.findViewById(R.id.home_stream);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < stream.getAdapter().getItemCount(); i++) {
            ids.add(((StreamDataListAdapter) stream.getAdapter()).getCell(i).getData().getId());
        }
        // After the live tile, the news alert and the first category's tile.
        assertEquals(ids.toString(), 3, ids.indexOf("mln-feed-mln-native-bank"));
    }

    @Test
    public void theReaderShowsItsBannerAndTheServerCountsItsImpression() {
        launch();
        int before = impressions("mln-banner-festival");
        Activity reader = host.launch(ViewArticleSetActivity.newIntent(app, new MlnNavUri("1", "11", "top-1")));
        waitUntil(() -> impressions("mln-banner-festival") > before);
        BannerAdView banner = find(reader.findViewById(android.R.id.content));
        assertNotNull(banner);
        assertTrue(banner.isAttachedToWindow());
    }

    private static BannerAdView find(View view) {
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

    @Test
    public void theAppOpenAdShowsOnceOverTheHomeScreen() {
        Activity home = launch();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AppOpenAdDialog);
        final List<Event> views = new ArrayList<>();
        MLNSession.getExistingInstance(home).addRecorder(new BaseEventRecorder() {
            @Override
            public void onEvent(Event event) {
                if (event instanceof AppOpenAdViewEvent) {
                    views.add(event);
                }
            }
        });
        final List<String> calls = new ArrayList<>();
        new AdModule.AdUpdater.AppOpen(new AdResponse.AppOpen() {
            @Override
            public String getImageUrl() {
                return "http://api.example/content/v1/images/photo-red.png";
            }

            @Override
            public String getCallToAction() {
                return "Get tickets";
            }

            @Override
            public void handleClick(Context context, String clickedComponent) {
                calls.add("click");
            }

            @Override
            public void recordImpression(Context context) {
                calls.add("impression");
            }

            @Override
            public Completable onPrefetchAdContent() {
                return Completable.complete();
            }
        }).apply(MobileLocalNews.getAdModule());

        host.launch(HomeScreenActivity.newIntent(app));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(ad), ad instanceof AppOpenAdDialog && ad.isShowing());
        TextView callToAction = ad.findViewById(R.id.app_open_ad_call_to_action);
        assertEquals("Get tickets", callToAction.getText().toString());
        assertEquals(1, views.size());
        callToAction.performClick();
        assertEquals(Arrays.asList("impression", "click"), calls);
        assertFalse(ad.isShowing());

        host.launch(HomeScreenActivity.newIntent(app));
        assertSame(ad, ShadowDialog.getLatestDialog());
        assertEquals(1, views.size());
    }
}
