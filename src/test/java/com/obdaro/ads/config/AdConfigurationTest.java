/*
 * Tests AdConfiguration.create against a local HttpServer that serves one fixed JSON config. The
 * path /ad_config.json answers 200, and every other path answers 500 with the same body. Each test
 * starts a fresh server on a free port and stops it afterwards, loads the config through
 * OkHttpNetworkClient and blocks on the result. One test checks how networks, header networks and
 * slots are parsed and which entries are dropped; the other checks that a failed load gives the
 * error configuration.
 */
package com.obdaro.ads.config;

import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.mlndata.network.OkHttpNetworkClient;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AdConfigurationTest {

    /**
     * Mixes good entries with ones the parser must drop or patch: a slot key bogus, an A9 with no
     * slots, a DFP naming header network nope, an MLN with only requestUrl, the lowercase type
     * dfp, the id missing in a networkOrder, and the context nowhere.
     */
    private static final String CONFIG = "{\"id\":\"cfg\","
            + "\"headerNetworks\":[{\"id\":\"a9\",\"type\":\"A9\",\"config\":{\"android\":{\"platform_uuid\":\"uuid-1\","
            + "\"slots\":{\"banner\":\"slot-b\",\"bogus\":\"slot-x\"}}}},"
            + "{\"id\":\"a9-empty\",\"type\":\"A9\",\"config\":{\"android\":{\"platform_uuid\":\"uuid-2\",\"slots\":{}}}}],"
            + "\"networks\":[{\"id\":\"dfp1\",\"type\":\"DFP\",\"config\":{\"id\":\"/123/unit\",\"headerNetworkId\":\"a9\"}},"
            + "{\"id\":\"dfp2\",\"type\":\"DFP\",\"config\":{\"id\":\"/123/other\",\"headerNetworkId\":\"nope\",\"bannerRotationDelay\":10}},"
            + "{\"id\":\"mln1\",\"type\":\"MLN\",\"config\":{\"requestUrl\":\"http://ads/r\",\"clickUrl\":\"http://ads/c\",\"impressionUrl\":\"http://ads/i\"}},"
            + "{\"id\":\"mln-partial\",\"type\":\"MLN\",\"config\":{\"requestUrl\":\"http://ads/r\"}},"
            + "{\"id\":\"lower\",\"type\":\"dfp\",\"config\":{\"id\":\"/1\"}},"
            + "{\"id\":\"nat\",\"type\":\"NATIVO\",\"config\":{\"sectionUrls\":{\"android\":{\"front\":\"http://nativo/f\"}}}}],"
            + "\"slots\":{\"frontPage\":{\"native\":{\"networkOrder\":[\"dfp1\",\"missing\",\"mln1\"],\"targeting\":{\"k\":\"v\",\"AdType\":\"x\"},"
            + "\"settings\":{\"phone\":{\"minimumSpacing\":5}}},"
            + "\"banner\":{\"networkOrder\":[\"dfp2\"]}},"
            + "\"nowhere\":{\"banner\":{\"networkOrder\":[\"dfp1\"]}}}}";

    private HttpServer server;
    private final OkHttpNetworkClient network = new OkHttpNetworkClient(new OkHttpClient());

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; load reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = CONFIG.getBytes(StandardCharsets.UTF_8);
            // Any other path gets 500, so the failure test sees an error status even though a body
            // is still sent.
            int code = exchange.getRequestURI().getPath().equals("/ad_config.json") ? 200 : 500;
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private AdConfiguration load(String path) {
        // toBlocking().value() waits for the single result, so the assertions run only after the
        // load completes.
        return AdConfiguration.create(network, "http://127.0.0.1:" + server.getAddress().getPort() + path)
                .toBlocking().value();
    }

    @Test
    public void parsesNetworksAndSlots() {
        AdConfiguration config = load("/ad_config.json");
        assertFalse(AdConfiguration.isErrorConfig(config));

        HeaderNetworkConfig.A9 a9 = (HeaderNetworkConfig.A9) config.getHeaderNetworks().get("a9");
        assertEquals("uuid-1", a9.getPlatformUuid());
        assertEquals(ImmutableMap.of(SlotId.BANNER, "slot-b"), a9.getSlots());
        // The A9 entry whose slots object is empty is left out of the header networks.
        assertFalse(config.getHeaderNetworks().containsKey("a9-empty"));

        // Sorting makes the check independent of map order; the entries lower and mln-partial are
        // absent.
        assertEquals(Arrays.asList("dfp1", "dfp2", "mln1", "nat"), config.getAdNetworks().keySet().stream().sorted()
                .collect(java.util.stream.Collectors.toList()));
        AdNetworkConfig.DFP dfp1 = (AdNetworkConfig.DFP) config.getAdNetworks().get("dfp1");
        assertEquals("/123/unit", dfp1.getAdUnitId());
        assertEquals("a9", dfp1.getHeaderNetworkId());
        // dfp1 gives no bannerRotationDelay in the JSON, so 30 is the default the parser fills in.
        assertEquals(30, dfp1.getBannerRotationDelay());
        AdNetworkConfig.DFP dfp2 = (AdNetworkConfig.DFP) config.getAdNetworks().get("dfp2");
        // The header network id nope names no header network, so it reads back as null.
        assertNull(dfp2.getHeaderNetworkId());
        assertEquals(10, dfp2.getBannerRotationDelay());
        assertEquals(ImmutableMap.of("front", "http://nativo/f"), ((AdNetworkConfig.Nativo) config.getAdNetworks().get("nat")).getSectionUrls());

        SlotConfiguration.NativeSlot nativeSlot =
                (SlotConfiguration.NativeSlot) config.getSlotConfiguration(ContextId.FRONT_PAGE, SlotId.NATIVE);
        // The unknown id missing is skipped, leaving dfp1 then mln1 in their configured order.
        assertEquals(Arrays.asList(dfp1, config.getAdNetworks().get("mln1")), nativeSlot.getNetworkOrder());
        assertEquals(5, nativeSlot.getMinimumSpacing());
        // firstPlacement is not in the JSON, so 2 is the expected default.
        assertEquals(2, nativeSlot.getFirstPlacement());
        // Targeting gains AdContext from the context id and keeps the configured AdType x and k v.
        assertEquals(ImmutableMap.of("AdContext", "FRONT_PAGE", "AdType", "x", "k", "v"), nativeSlot.getTargeting());

        SlotConfiguration banner = config.getSlotConfiguration(ContextId.FRONT_PAGE, SlotId.BANNER);
        assertTrue(banner instanceof SlotConfiguration.OtherSlot);
        assertEquals(Arrays.asList(dfp2), banner.getNetworkOrder());
        // ARTICLE has no slots in the config, so the shared EMPTY_SLOT instance is returned.
        assertSame(SlotConfiguration.EMPTY_SLOT.INSTANCE, config.getSlotConfiguration(ContextId.ARTICLE, SlotId.BANNER));
    }

    @Test
    public void failedLoadGivesTheEmptyConfiguration() {
        // A 500 from the server makes create give the error configuration rather than fail.
        assertTrue(AdConfiguration.isErrorConfig(load("/missing.json")));
    }
}
