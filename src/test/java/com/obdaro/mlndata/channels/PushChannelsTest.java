/*
 * Builds push managers over the sample content, the sample network and per-app repos, and checks
 * topic and weather subscriptions end to end. Each build() call assembles a fresh PushManager over
 * the same repos, so building again within a test shows what the previous manager stored. The
 * overloads let a test swap in a failing or stub ordering service, a different channel lookup, or
 * a real push service. Other tests cover weather channel discovery, registration with the sample
 * push server, and content alerts drawn from subscribed weather channels.
 */
package com.obdaro.mlndata.channels;

import android.app.Application;
import android.content.Context;

import com.obdaro.android.mln.push.ChannelRepos;
import com.obdaro.mlndata.alerts.ContentAlert;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.channels.data.ChannelConfigData;
import com.obdaro.mlndata.channels.managers.ChannelManagerBuilder;
import com.obdaro.mlndata.channels.managers.PushManagerBuilder;
import com.obdaro.mlndata.channels.managers.TopicManagerBuilder;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.topics.TopicChannels;
import com.obdaro.mlndata.channels.topics.TopicOrderingService;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.obdaro.mlndata.content.warden.SampleApp;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.push.PushService;
import com.obdaro.mlndata.push.data.v2.AppVpd;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// The managers are built with RxJava operators, which need the Android runtime here.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushChannelsTest {

    private final ContentWarden warden = SampleApp.warden();
    private final OkNetwork network = SampleApp.network();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Repos for one app id; every manager built in a test reads and writes the same stores through
     * it.
     */
    private final ChannelRepos repos = new ChannelRepos("YOUR_APP_ID");

    /** As PushModule builds it, from the app's CHANNEL_CONFIG setting. */
    private WeatherChannelDiscovery discovery() {
        // The CHANNEL_CONFIG setting holds a JSON map keyed by channel kind; its wx entry supplies
        // the discovery and id-lookup hosts.
        Map<String, ChannelConfigData> config = OkUtil.gson().fromJson(
                warden.getSettingForKey("CHANNEL_CONFIG").get(), ChannelConfigData.MAP_TYPE);
        return new WeatherChannelDiscovery(network, config.get("wx").getDiscoverHost(), config.get("wx").getIdLookupHost());
    }

    private PushManager build(PushService pushService, TopicOrderingService ordering,
                              com.obdaro.mlndata.channels.lookups.ChannelIdLookup<WeatherContentChannel> lookup) {
        // create yields a Single, and blocking on it returns once the manager is assembled from
        // the state, topic and weather repos. The lookup turns stored weather ids back into
        // channels, and the ordering service decides the topic order.
        return PushManagerBuilder.create(repos.stateRepo(context), pushService,
                new TopicManagerBuilder.Config(repos.topicRepo(context), repos.userTopicRepo(context),
                        TopicChannels.fromContent(warden), ordering),
                new ChannelManagerBuilder.Config<>(repos.weatherRepo(context), lookup)).toBlocking().value();
    }

    private PushManager build() {
        // Default wiring: no pushes sent, topic order fetched from the sample network, and real
        // weather discovery as the lookup.
        return build(PushService.NO_OP, TopicOrderingService.Impl.from(network, warden), discovery());
    }

    private static List<String> ids(ChannelManager<?> manager) {
        List<String> ids = new ArrayList<>();
        for (ChannelManager.UserSubscription<?> subscription : manager.getAllSubscriptions()) {
            // Renders each subscription as its channel id plus + when subscribed or - when not,
            // for example topic-top-, in the manager's order.
            ids.add(subscription.channel.getId() + (subscription.isSubscribed ? "+" : "-"));
        }
        return ids;
    }

    @Test
    public void topicsAreTheSampleAppsPushAudiences() {
        List<TopicChannel> topics = TopicChannels.fromContent(warden);
        // The sample content defines two push topics, and the first opens nav URI 1/11.
        assertEquals(2, topics.size());
        assertEquals("topic-top", topics.get(0).getId());
        assertEquals("Top Stories", topics.get(0).getName());
        assertEquals(new MlnNavUri("1", "11").asStringUrl(), topics.get(0).contentUri().asStringUrl());
        assertEquals("topic-local", topics.get(1).getId());
        assertTrue(PushManager.isMainTopic("topic-main"));
        assertFalse(PushManager.isMainTopic("topic-top"));
    }

    @Test
    public void subscriptionsPersistThroughTheRepos() {
        PushManager first = build();
        // Topics new to the user start unsubscribed.
        assertEquals(ImmutableList.of("topic-top-", "topic-local-"), ids(first.topicManager));
        // Subscribes to both topics, adds two weather channels and turns pushes on, all of which
        // the next build must read back.
        first.topicManager.setSubscribed("topic-top", true);
        first.topicManager.setSubscribed("topic-local", true);
        // single() requires the id lookup to return exactly one channel.
        first.weatherManager.addChannel(discovery().lookupChannelById("wx-10001").toBlocking().single());
        first.weatherManager.addChannel(discovery().lookupChannelById("wx-19103").toBlocking().single());
        first.setPushEnabled(true);

        PushManager second = build();
        // The second manager is rebuilt from the repos alone, so these states come from what the
        // first one stored.
        assertEquals(ImmutableList.of("topic-top+", "topic-local+"), ids(second.topicManager));
        // A channel that sends no pushes starts unsubscribed.
        assertEquals(ImmutableList.of("wx-10001+", "wx-19103-"), ids(second.weatherManager));
        // The restored weather channel still carries its feed URL on the sample API host.
        assertEquals("http://api.example/content/v1/channels/feeds/wx-10001.json",
                ((PushChannel.Content) second.weatherManager.getSubscription("wx-10001").channel).getChannelFeed());
        assertTrue(second.isPushEnabled());
        second.topicManager.setSubscribed("topic-local", false);
        second.weatherManager.removeChannel("wx-19103");

        // The third build reflects the unsubscribe from topic-local and the removal of wx-19103
        // made through the second.
        PushManager third = build();
        assertEquals(ImmutableList.of("topic-top+", "topic-local-"), ids(third.topicManager));
        assertEquals(ImmutableList.of("wx-10001+"), ids(third.weatherManager));
    }

    @Test
    public void aWeatherChannelWhoseLookupFailsIsKeptForNextTime() {
        // A normal build stores wx-11201 as a subscribed weather channel.
        build().weatherManager.addChannel(discovery().lookupChannelById("wx-11201").toBlocking().single());

        // With a lookup that always errors, the stored channel cannot be resolved and the manager
        // lists no weather subscriptions.
        PushManager offline = build(PushService.NO_OP, TopicOrderingService.CONTENT_ORDER,
                id -> Observable.error(new IOException("offline")));
        assertTrue(offline.weatherManager.getAllSubscriptions().isEmpty());
        // A change while the channel is untracked keeps its record.
        offline.topicManager.setSubscribed("topic-top", true);

        // A later build with working discovery finds the record still there and subscribed.
        assertEquals(ImmutableList.of("wx-11201+"), ids(build().weatherManager));
        // A channel the lookup no longer knows is dropped.
        assertTrue(build(PushService.NO_OP, TopicOrderingService.CONTENT_ORDER, id -> Observable.empty())
                .weatherManager.getAllSubscriptions().isEmpty());
    }

    @Test
    public void withoutTheOrderingServiceTopicsKeepTheLastOrder() {
        // The first build's ordering service reverses the content order. The second build's
        // service fails, and the topics come back in the reversed order the first build left
        // behind.
        build(PushService.NO_OP, topics -> Single.just(Lists.reverse(topics)), discovery());
        PushManager offline = build(PushService.NO_OP, topics -> Single.error(new IOException("offline")), discovery());
        assertEquals(ImmutableList.of("topic-local-", "topic-top-"), ids(offline.topicManager));
    }

    @Test
    public void weatherDiscoveryFindsTheNearestChannelAndLooksUpNamesAndIds() {
        WeatherChannelDiscovery discovery = discovery();
        // Downtown Brooklyn, then Times Square.
        assertEquals("wx-11201", discovery.lookupChannelByGeo(40.6925, -73.9900).toBlocking().first().getId());
        // The geo lookup returns several candidates; here there are four, with wx-10001 first and
        // wx-19103 last.
        List<WeatherContentChannel> nearTimesSquare = discovery.lookupChannelByGeo(40.7580, -73.9855).toList().toBlocking().single();
        assertEquals("wx-10001", nearTimesSquare.get(0).getId());
        assertEquals("New York, NY", nearTimesSquare.get(0).getName());
        assertEquals(4, nearTimesSquare.size());
        assertEquals("wx-19103", nearTimesSquare.get(3).getId());

        // Name lookup accepts a postal code as well as a place name.
        assertEquals("wx-10001", discovery.lookupChannelByName("10001").toBlocking().single().getId());
        assertEquals("wx-07302", discovery.lookupChannelByName("jersey city").toBlocking().single().getId());
        // An unknown id gives an empty stream rather than an error.
        assertTrue(discovery.lookupChannelById("wx-00000").isEmpty().toBlocking().single());
    }

    @Test
    public void forceUpdateRegistersWithThePushServer() {
        // nanoTime keeps the install id distinct between runs, so the registration read back
        // belongs to this call.
        String installId = "install-" + System.nanoTime();
        // A real push service on the PUSH_DOMAIN host, carrying the token, install id and device
        // details that the server stores.
        PushManager pushManager = build(new PushService.Impl(network, warden.getSettingForKey("PUSH_DOMAIN").get(), "YOUR_APP_ID",
                "token-1", installId, new AppVpd("v4.30.0.7", "robolectric", "35", "15")),
                TopicOrderingService.CONTENT_ORDER, discovery());
        pushManager.topicManager.setSubscribed("topic-top", true);
        pushManager.weatherManager.addChannel(discovery().lookupChannelById("wx-10001").toBlocking().single());
        pushManager.setPushEnabled(true);
        // forceUpdate sends the current state, and the test needs await to report completion
        // within 10 seconds.
        assertTrue(pushManager.forceUpdate().await(10, TimeUnit.SECONDS));

        // Reads the stored registration back from the sample server by install id.
        JsonObject registered = network.getUrl("http://api.example/push/v2/registrations/" + installId)
                .compose(OkUtil.responseAsType(JsonObject.class)).toBlocking().single();
        assertEquals("token-1", registered.get("token").getAsString());
        assertTrue(registered.get("enabled").getAsBoolean());
        // The topic and the weather channel are registered as type and id pairs, the topic first.
        assertEquals("[{\"type\":\"topic\",\"id\":\"topic-top\"},{\"type\":\"weather\",\"id\":\"wx-10001\"}]",
                registered.get("channels").toString());
        assertEquals("35", registered.getAsJsonObject("vpd").get("sdkInt").getAsString());
    }

    @Test
    public void theServerRefusesARegistrationForAnotherApp() {
        // An app id the sample push server does not know.
        PushManager pushManager = build(new PushService.Impl(network, "api.example", "NO_SUCH_APP",
                "token-2", "install-x", new AppVpd("v4.30.0.7", "robolectric", "35", "15")),
                TopicOrderingService.CONTENT_ORDER, discovery());
        try {
            // The refusal surfaces as a RuntimeException from await whose cause mentions HTTP 400;
            // a normal return reaches fail, whose AssertionError this catch lets through.
            pushManager.forceUpdate().await(10, TimeUnit.SECONDS);
            fail("registered for an unknown app");
        } catch (RuntimeException expected) {
            assertTrue(String.valueOf(expected.getCause()), String.valueOf(expected.getCause()).contains("HTTP 400"));
        }
    }

    @Test
    public void contentAlertsTakeTheSubscribedWeatherChannelsFeeds() {
        PushManager pushManager = build();
        ContentAlertService alerts = new ContentAlertService(warden, pushManager, true);
        MlnNavUri alertsPage = new MlnNavUri("1", "13");
        // With no weather channel added yet, the heat alert for wx-10001 is absent from alerts
        // page 1/13.
        assertNull(title(alerts, alertsPage, "wx-10001-heat"));

        pushManager.weatherManager.addChannel(discovery().lookupChannelById("wx-10001").toBlocking().single());
        // Once wx-10001 is added, the alert service takes in that channel's feed and the heat
        // alert appears.
        assertEquals("Heat advisory through Thursday evening", title(alerts, alertsPage, "wx-10001-heat"));
    }

    private static String title(ContentAlertService alerts, MlnNavUri target, String guid) {
        // Gathers the alerts for the target over a one-day window from now and returns the title
        // of the first whose target URI ends in /guid, or null when none does.
        for (ContentAlert alert : alerts.getAlerts(target, DateTime.now(), TimeUnit.DAYS.toMillis(1)).toList().toBlocking().single()) {
            if (alert.getTargetUri().asStringUrl().endsWith("/" + guid)) {
                return alert.getTitle();
            }
        }
        return null;
    }
}
