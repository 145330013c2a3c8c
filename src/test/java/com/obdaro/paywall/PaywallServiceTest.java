/*
 * Runs PaywallService against the sample app's paywall configuration, read from the server's data
 * file. Its storage sits in a temporary folder, and its HTTP goes through SampleApp's server as a
 * proxy. The tests cover the article meter, its count surviving a new service on the same folder,
 * the FailSafePaywall fail-through switch, sign-in for a subscriber, a wrong password and a lapsed
 * account, and the debug service. The TemporaryFolder rule gives every test a new folder, so meter
 * counts and sign-ins do not carry over between tests.
 */
package com.obdaro.paywall;

import com.obdaro.mlndata.content.warden.SampleApp;
import com.obdaro.paywall.auth.BasicAuthenticationService;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PaywallServiceTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** The sample app's PAYWALL_CONFIG_OBJECT: 3 articles per 30 days, sign-in on the stand-in. */
    private static String sampleConfig() throws IOException {
        // The path is relative to the working directory the tests run in. The setting object is
        // serialized back to JSON text because PaywallService takes its configuration as a string.
        try (FileReader reader = new FileReader("stubs/server/data/apps/YOUR_APP_ID/android.json")) {
            return new JsonParser().parse(reader).getAsJsonObject().getAsJsonObject("settings")
                    .get("PAYWALL_CONFIG_OBJECT").toString();
        }
    }

    private static OkHttpClient network() {
        return new OkHttpClient.Builder()
                .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", SampleApp.server().getPort())))
                .build();
    }

    private static PaywallResponse.Result request(Paywall paywall, String itemId) {
        return paywall.requestItemAccess(itemId).getRequestResult();
    }

    @Test
    public void meterAllowsThreeArticlesThenDeniesAndKeepsItsCountInTheFolder() throws IOException {
        final File dir = folder.getRoot();
        final Paywall paywall = new PaywallService(sampleConfig(), dir, network());
        assertTrue(paywall.getStatus().isPaywallEnabled());
        // a, b and c each use up one of the three metered reads, so d, the fourth distinct item,
        // is refused.
        assertEquals(PaywallResponse.Result.ALLOWED_BY_METER, request(paywall, "a"));
        assertEquals(PaywallResponse.Result.ALLOWED_BY_METER, request(paywall, "b"));
        assertEquals(PaywallResponse.Result.ALLOWED_BY_METER, request(paywall, "c"));
        assertEquals(PaywallResponse.Result.DENIED_BY_METER, request(paywall, "d"));
        // an article read before stays open
        assertEquals(PaywallResponse.Result.ALLOWED, request(paywall, "a"));
        // The count is still 3 after five requests, so neither the denied d nor the repeated a was
        // counted.
        assertEquals(3, paywall.getStatus().getMeterStatus().getCount());

        // A new service on the same folder reads the stored count, so d stays denied after the
        // restart.
        final FailSafePaywall restarted = new FailSafePaywall(new PaywallService(sampleConfig(), dir, network()));
        assertEquals(PaywallResponse.Result.DENIED_BY_METER, request(restarted, "d"));
        // a sign-in that ended in a service error lets readers through
        restarted.triggerFailThroughMode();
        // Once in fail-through mode, the wrapper answers ALLOWED and reports the paywall as
        // disabled.
        assertEquals(PaywallResponse.Result.ALLOWED, request(restarted, "d"));
        assertFalse(restarted.getStatus().isPaywallEnabled());
    }

    @Test
    public void signsInTheSubscriberThroughTheServiceAndRefusesOthers() throws IOException {
        final File dir = folder.getRoot();
        final Paywall paywall = new PaywallService(sampleConfig(), dir, network());
        // The cast expects this configuration to produce a BasicAuthenticationService; any other
        // type fails the test with a ClassCastException.
        final BasicAuthenticationService service = (BasicAuthenticationService) paywall.getAuthenticationService();

        // A wrong password and a lapsed account both come back UNAUTHORIZED; only the lapsed case
        // is checked for its message.
        assertEquals(PaywallAuthorization.Status.UNAUTHORIZED, service.authorize("pat@news.example", "wrong").getStatus());
        final PaywallAuthorization lapsed = service.authorize("lee@news.example", "stop-the-presses");
        assertEquals(PaywallAuthorization.Status.UNAUTHORIZED, lapsed.getStatus());
        assertEquals("Subscription lapsed", lapsed.getMessage());
        // Neither refused attempt leaves anyone signed in.
        assertFalse(paywall.isActiveUserAuthorized());

        // After this sign-in all four items, including d, which the meter alone would refuse, come
        // back ALLOWED rather than ALLOWED_BY_METER.
        final PaywallAuthorization subscriber = service.authorize("pat@news.example", "read-all-about-it");
        assertEquals(PaywallAuthorization.Status.AUTHORIZED, subscriber.getStatus());
        assertEquals("Pat Subscriber", subscriber.getUser().get().getName());
        for (String item : new String[]{"a", "b", "c", "d"}) {
            assertEquals(PaywallResponse.Result.ALLOWED, request(paywall, item));
        }
        // the sign-in outlasts the session once the service confirms it
        assertTrue(new PaywallService(sampleConfig(), dir, network()).isActiveUserAuthorized());
    }

    @Test
    public void debugServiceSignsInPassAndRefusesFail() {
        // The debug service takes only the folder. With it, pass/pass signs in, fail/fail is
        // refused, and isActiveUserAuthorized follows each result.
        final Paywall paywall = PaywallService.createDebugService(folder.getRoot());
        final BasicAuthenticationService service = (BasicAuthenticationService) paywall.getAuthenticationService();

        assertEquals(PaywallAuthorization.Status.UNAUTHORIZED, service.authorize("fail", "fail").getStatus());
        assertFalse(paywall.isActiveUserAuthorized());
        assertEquals(PaywallAuthorization.Status.AUTHORIZED, service.authorize("pass", "pass").getStatus());
        assertTrue(paywall.isActiveUserAuthorized());
    }
}
