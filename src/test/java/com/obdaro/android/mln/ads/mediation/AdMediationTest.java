/*
 * Tests the ad mediation layer on its own, without the app's activities. An AdManager is built
 * from an AdConfiguration, either fetched from the content server or assembled by hand, together
 * with a factory for each network type. The tests check each mediator's waterfall by the simple
 * class names of its requests. They then subscribe to a request and run the main looper until it
 * ends. Timeouts are driven by a TestScheduler installed as RxJava's computation scheduler, and a
 * socket that never replies makes one network hang. The last test wires an adapter and a
 * RecyclerView through StreamAdInjector and checks where the ad lands.
 */
package com.obdaro.android.mln.ads.mediation;

import android.app.Application;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.AdNetworkConfig;
import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.HeaderNetworkType;
import com.obdaro.ads.config.constants.NetworkType;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.ads.headerbid.a9.A9HeaderNetwork;
import com.obdaro.android.mln.ads.mediation.dfp.DfpAdNetwork;
import com.obdaro.android.mln.ads.mediation.dfp.DfpStreamAdRequest;
import com.obdaro.android.mln.ads.mediation.facebook.FacebookAdNetwork;
import com.obdaro.android.mln.ads.mediation.mln.MlnAdNetwork;
import com.obdaro.android.mln.ads.mediation.nativo.NativoAdNetwork;
import com.obdaro.android.mln.ads.mediation.vast.VastAdNetwork;
import com.obdaro.android.mln.ads.networks.mln.stream.MlnStreamData;
import com.obdaro.android.mln.ads.views.stream.AdPlacer;
import com.obdaro.android.mln.ads.views.stream.StreamAdInjector;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryCellPresenter;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryCellViewHolder;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryImageData;
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder;
import com.obdaro.android.mln.categoryviewer.ArticleImageData;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.warden.SampleApp;
import com.obdaro.mlndata.network.OkHttpNetworkClient;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.StreamData;
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import okhttp3.OkHttpClient;
import rx.Observable;
import rx.Subscription;
import rx.observers.TestSubscriber;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Uses a plain Application, so StandInApp's startup and its proxy settings do not run here;
 * requests go through SampleApp's network or through clients built in the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdMediationTest {

    /**
     * Each MLN network config adds an app folder to this base, followed by ads.json, click or
     * impression.
     */
    private static final String MLN_SERVER = "http://api.example/ad_serve/mln/";
    /**
     * Category targeting shared by the stream, rectangle and video mediators below; the trailing
     * map is empty.
     */
    private static final AdTargeting LOCAL = new AdTargeting("1", "News", "12", "Local", null, null, null,
            Collections.<String, String>emptyMap());

    /**
     * Used both to fetch the configuration and, by default, for MLN ad requests.
     */
    private final OkNetwork network = SampleApp.network();

    /** The app's network factories, as the ad module's loader joins them. */
    private AdManager manager(AdConfiguration configuration) {
        return manager(configuration, network);
    }

    /**
     * The network map is keyed by type, so each type has exactly one factory; only MLN takes a
     * caller-chosen client, which the timeout test uses to make it hang.
     */
    private AdManager manager(AdConfiguration configuration, OkNetwork mlnNetwork) {
        AdManager.Config config = new AdManager.Config();
        config.getHeaderFactories().put(HeaderNetworkType.A9, new A9HeaderNetwork.Factory(RuntimeEnvironment.getApplication(), true));
        config.getNetworkFactories().put(NetworkType.MLN, new MlnAdNetwork.Factory(mlnNetwork));
        config.getNetworkFactories().put(NetworkType.DFP, new DfpAdNetwork.Factory(SampleApp.warden()));
        config.getNetworkFactories().put(NetworkType.FACEBOOK, FacebookAdNetwork.FACTORY);
        config.getNetworkFactories().put(NetworkType.NATIVO, NativoAdNetwork.FACTORY);
        config.getNetworkFactories().put(NetworkType.VAST, new VastAdNetwork.Factory());
        return AdManager.create(configuration, config);
    }

    private static List<String> names(AdMediator<?> mediator) {
        // Turns each request's toString into a simple class name: replaceFirst drops everything
        // from the first "(" or "@", and the substring removes the package; for example
        // "a.b.DfpStreamAdRequest@1f2e" becomes "a.b.DfpStreamAdRequest" and then
        // "DfpStreamAdRequest".
        List<String> names = new ArrayList<>();
        for (AdRequest<?> request : mediator.getWaterfall()) {
            String name = request.toString().replaceFirst("[(@].*", "");
            names.add(name.substring(name.lastIndexOf('.') + 1));
        }
        return names;
    }

    /** Runs the main looper (where the SDKs answer) until the observable ends. */
    private static <T> List<T> await(Observable<T> observable) throws InterruptedException {
        return await(observable, () -> { });
    }

    /** The same, with whenSubscribed run once the observable is subscribed. */
    private static <T> List<T> await(Observable<T> observable, Runnable whenSubscribed) throws InterruptedException {
        TestSubscriber<T> subscriber = new TestSubscriber<>();
        // Subscribing before whenSubscribed matters: advancing the clock first would pass the
        // timeout before the mediator had scheduled it.
        observable.subscribe(subscriber);
        whenSubscribed.run();
        // Stops early on completion or error, otherwise it runs at most 1000 rounds of idling plus
        // a 10 ms sleep, about 10 s; assertNoErrors then reports any error before assertCompleted
        // reports a hang.
        for (int i = 0; i < 1000 && subscriber.getCompletions() == 0 && subscriber.getOnErrorEvents().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        subscriber.assertNoErrors();
        subscriber.assertCompleted();
        // Returns every emitted value, in order.
        return subscriber.getOnNextEvents();
    }

    private static String streamAdId(List<AdResponse.Stream> ads) {
        // Exactly one ad is expected; its id comes from the ad's stream data.
        assertEquals(1, ads.size());
        return ads.get(0).getStreamData(true).getId();
    }

    @Test
    public void configurationFromTheStandInBuildsMediatorsForItsSlots() throws Exception {
        // Fetches the configuration for this host and app id and blocks until it arrives.
        AdConfiguration configuration = AdConfiguration.create(network, "api.example", "YOUR_APP_ID")
                .toBlocking().value();
        // A failed fetch shows up here rather than as puzzling waterfalls further down.
        assertFalse(AdConfiguration.isErrorConfig(configuration));
        AdManager manager = manager(configuration);

        AdMediator<AdResponse.Stream> category = manager.createStreamMediator(ContextId.CATEGORY, LOCAL);
        // The waterfall keeps the configuration's order: DFP first, then MLN, Facebook and Nativo.
        assertEquals(Arrays.asList("DfpStreamAdRequest", "MlnStreamRequest", "FacebookStreamRequest", "NativoSectionRequest"), names(category));
        assertEquals(ImmutableMap.of("AdContext", "CATEGORY", "AdType", "NATIVE", "section", "category"),
                category.getTargeting().getAdvice());
        SlotConfiguration.NativeSlot categorySlot =
                (SlotConfiguration.NativeSlot) configuration.getSlotConfiguration(ContextId.CATEGORY, SlotId.NATIVE);
        // These values, first placement 3 and spacing 5, are the same ones the stream test passes
        // to AdPlacer.
        assertEquals(3, categorySlot.getFirstPlacement());
        assertEquals(5, categorySlot.getMinimumSpacing());

        assertEquals(Arrays.asList("DfpStreamAdRequest", "MlnStreamRequest"),
                names(manager.createStreamMediator(ContextId.FRONT_PAGE, AdTargeting.FRONTPAGE)));
        assertEquals(Arrays.asList("DfpBannerRequest", "MlnBannerRequest"),
                names(manager.createBannerMediator(ContextId.FRONT_PAGE, AdTargeting.FRONTPAGE)));
        assertEquals(Arrays.asList("DfpRectangleRequest", "MlnRectangleRequest"),
                names(manager.createRectangleMediator(ContextId.ARTICLE, LOCAL)));
        assertEquals(Collections.singletonList("VastAdRequest"), names(manager.createVideoMediator(ContextId.MEDIA, LOCAL)));
        // App open names only DFP; a slot the configuration doesn't name gets an empty waterfall.
        assertEquals(Collections.singletonList("DfpAppOpenRequest"),
                names(manager.createNativeMediator(ContextId.APP_OPEN, AdTargeting.APP_OPEN)));
        assertTrue(manager.createStreamMediator(ContextId.ARTICLE, LOCAL).getWaterfall().isEmpty());

        // DFP has no fill; the front page's native ad comes from the MLN network, served for that context.
        List<AdResponse.Stream> ads = await(manager.createStreamMediator(ContextId.FRONT_PAGE, AdTargeting.FRONTPAGE)
                .request(RuntimeEnvironment.getApplication()));
        // The ad comes from MLN, the second request in the front page waterfall, because DFP has
        // no fill.
        assertEquals("mln-feed-mln-native-bank", streamAdId(ads));
        assertTrue(ads.get(0).getStreamData(false) instanceof MlnStreamData.Box);
    }

    @Test
    public void waterfallFallsThroughFailingNetworksToTheNext() throws Exception {
        // An MLN config under another app folder, whose ads request gets a 404.
        AdNetworkConfig retired = new AdNetworkConfig.MLN("retired", MLN_SERVER + "RETIRED_APP/ads.json",
                MLN_SERVER + "RETIRED_APP/click", MLN_SERVER + "RETIRED_APP/impression", 30);
        AdNetworkConfig facebook = new AdNetworkConfig.Facebook("facebook", "sample_news_native");
        AdNetworkConfig mln = new AdNetworkConfig.MLN("mln", MLN_SERVER + "YOUR_APP_ID/ads.json",
                MLN_SERVER + "YOUR_APP_ID/click", MLN_SERVER + "YOUR_APP_ID/impression", 30);
        // Waterfall order is retired, then facebook, then mln, with first placement 3 and spacing
        // 2.
        SlotConfiguration slot = new SlotConfiguration.NativeSlot(Arrays.asList(retired, facebook, mln),
                ImmutableMap.of("AdContext", "CATEGORY"), 3, 2);
        // Built by hand from an empty first map, the networks keyed by name, and the slot keyed by
        // its (context, slot id) pair.
        AdConfiguration configuration = new AdConfiguration(Collections.emptyMap(),
                ImmutableMap.of("retired", retired, "facebook", facebook, "mln", mln),
                ImmutableMap.of(new Pair<>(ContextId.CATEGORY, SlotId.NATIVE), slot));

        AdMediator<AdResponse.Stream> mediator = manager(configuration).createStreamMediator(ContextId.CATEGORY, LOCAL);
        // Both MLN entries build a MlnStreamRequest, so only their positions tell them apart.
        assertEquals(Arrays.asList("MlnStreamRequest", "FacebookStreamRequest", "MlnStreamRequest"), names(mediator));
        // The retired network's server answers 404 and Facebook has no fill; the two category ads
        // of the MLN network then take turns (the stand-in's turn is shared with the tests before).
        String first = streamAdId(await(mediator.request(RuntimeEnvironment.getApplication())));
        String second = streamAdId(await(mediator.request(RuntimeEnvironment.getApplication())));
        // A set of two equals this pair only if the two requests returned different ads, whichever
        // came first.
        assertEquals(ImmutableSet.of("mln-feed-mln-native-bank", "mln-feed-mln-native-market"), ImmutableSet.of(first, second));
    }

    @Test
    public void aNetworkThatDoesNotAnswerInTimeIsPassedOver() throws Exception {
        AdNetworkConfig mln = new AdNetworkConfig.MLN("mln", MLN_SERVER + "YOUR_APP_ID/ads.json",
                MLN_SERVER + "YOUR_APP_ID/click", MLN_SERVER + "YOUR_APP_ID/impression", 30);
        // DFP comes second, so it is asked only once MLN has been passed over.
        AdNetworkConfig dfp = new AdNetworkConfig.DFP("dfp", "/6499/example/sample-news", 30, null, null, false, false);
        SlotConfiguration slot = new SlotConfiguration.NativeSlot(Arrays.asList(mln, dfp),
                ImmutableMap.of("AdContext", "CATEGORY"), 3, 2);
        AdConfiguration configuration = new AdConfiguration(Collections.emptyMap(), ImmutableMap.of("mln", mln, "dfp", dfp),
                ImmutableMap.of(new Pair<>(ContextId.CATEGORY, SlotId.NATIVE), slot));
        NativeContentAd dfpAd = new NativeContentAd("Fall festival", "Rides, food and music all weekend.",
                Collections.singletonList(new NativeAd.Image(Uri.parse("http://api.example/content/v1/images/photo-blue.png"))),
                "Get tickets", "County Fair");
        // DFP has fill in this test, so an ad can arrive only if the mediator moves past the
        // silent MLN request.
        AdLoader.answerWith(dfpAd);
        TestScheduler clock = new TestScheduler();
        // Timers on RxJava's computation scheduler now run on this clock and fire only when the
        // test advances it.
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        // The MLN network's request goes to a proxy that takes it and never answers.
        try (ServerSocket silent = new ServerSocket(0)) {
            // In OkHttp a read timeout of 0 means none, so the request stays open until the
            // mediator's own timeout gives up on it.
            OkNetwork unanswered = new OkHttpNetworkClient(new OkHttpClient.Builder().readTimeout(0, TimeUnit.SECONDS)
                    .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", silent.getLocalPort())))
                    .build());
            AdMediator<AdResponse.Stream> mediator = manager(configuration, unanswered).createStreamMediator(ContextId.CATEGORY, LOCAL);
            List<AdResponse.Stream> ads = await(mediator.request(RuntimeEnvironment.getApplication()),
                    () -> clock.advanceTimeBy(AdMediator.DEFAULT_ADAPTER_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS));
            assertEquals(1, ads.size());
            assertTrue(String.valueOf(ads.get(0)), ads.get(0) instanceof DfpStreamAdRequest.Response);
        } finally {
            // Runs even when an assertion fails, so later tests get RxJava's real schedulers back
            // and DFP has no fill again.
            RxJavaHooks.reset();
            AdLoader.reset();
        }
    }

    @Test
    public void aStreamTakesTheWaterfallsAdAtItsFirstPlacement() throws Exception {
        AdConfiguration configuration = AdConfiguration.create(network, "api.example", "YOUR_APP_ID")
                .toBlocking().value();
        List<StreamAdapter.Extension<?>> extensions = new ArrayList<>();
        // Copies the raw extensions into the typed list.
        for (StreamAdapter.Extension extension : new StreamExtensionBuilder().streamAds(true).createExtensions()) {
            extensions.add(extension);
        }
        // Adds the gallery extension so the adapter can show the photo cells.
        extensions.add(new StreamAdapter.Extension<>(GalleryImageData.class, new GalleryCellPresenter.Factory(), GalleryCellViewHolder.FACTORY));
        StreamDataListAdapter adapter = new StreamDataListAdapter(extensions);
        List<StreamData> photos = new ArrayList<>();
        // Five photo cells, all with the same image, at positions 0 to 4.
        for (int i = 0; i < 5; i++) {
            photos.add(new GalleryImageData(new ArticleImageData("http://api.example/content/v1/images/photo-red.png", "Photo " + i, null), i,
                    new ClickAction(ClickAction.ScreenType.IMAGE_VIEWER, new MlnNavUri("1", "14", "gallery-1"))));
        }
        adapter.setData(photos);
        // Picasso as the app sets it up, so the ad's image is fetched from the content server.
        StandInApp.clearPicasso();
        Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication())
                .downloader(new OkHttp3Downloader(new OkHttpClient.Builder()
                        .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", SampleApp.server().getPort())))
                        .build()))
                .build());
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setAdapter(adapter);

        Subscription injection = StreamAdInjector.inject(manager(configuration).createStreamMediator(ContextId.CATEGORY, LOCAL),
                list, new AdPlacer(3, 5));
        // The clock goes on too: Picasso batches the fetch's completion for a moment.
        for (int i = 0; i < 1000 && adapter.getItemCount() == 5; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Unsubscribing stops any further ads from being added after the checks.
        injection.unsubscribe();
        // Five photos plus one ad.
        assertEquals(6, adapter.getItemCount());
        // One of the MLN network's two category ads, whichever's turn it is on the stand-in.
        assertTrue(adapter.getCell(3).getData().getId(), adapter.getCell(3).getData().getId().startsWith("mln-feed-mln-native-"));
        // The photo that was at index 3 moves to position 4, pushed down by the ad inserted at 3.
        assertEquals(photos.get(3), adapter.getCell(4).getData());
    }
}
