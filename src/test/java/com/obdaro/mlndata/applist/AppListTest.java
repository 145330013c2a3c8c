/*
 * Exercises the login call that fetches an account's app list, against the sample network and
 * against a stub network that answers every request with a fixed 200 body. A valid account yields
 * its app descriptions in order. Wrong credentials, unknown accounts and unusable bodies must each
 * reach the caller as a LoginFailedException, with the HTTP error kept as its cause where there is
 * one.
 */
package com.obdaro.mlndata.applist;

import android.app.Application;

import com.obdaro.mlndata.applist.data.AppDescription;
import com.obdaro.mlndata.content.warden.SampleApp;
import com.obdaro.mlndata.network.OkNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rx.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppListTest {

    @Test
    public void aKnownAccountGetsTheAppsItMayOpen() {
        List<String> apps = new ArrayList<>();
        // getApps returns an observable of app descriptions; toList().toBlocking().single() waits
        // for the whole stream and gathers it into one list.
        for (AppDescription app : AppList.getApps(SampleApp.network(), "tess@news.example", "test-all-the-things")
                .toList().toBlocking().single()) {
            apps.add(app.getAppId() + " " + app.getName());
        }
        assertEquals(Arrays.asList("YOUR_APP_ID Sample News", "RIVERSIDE_APP_ID Riverside Daily"), apps);
    }

    @Test
    public void everyFailureReachesTheCallerAsALoginFailure() {
        // This password lacks its final letter; the next two calls use the right password with
        // another sample account and with an unknown one, and each case must carry an HTTP 401.
        assertLoginFails(SampleApp.network(), "tess@news.example", "test-all-the-thing", "HTTP 401");
        assertLoginFails(SampleApp.network(), "rob@news.example", "test-all-the-things", "HTTP 401");
        assertLoginFails(SampleApp.network(), "nobody@news.example", "test-all-the-things", "HTTP 401");
        // An answer without its app list field fails as well, rather than listing nothing.
        assertLoginFails(answering("{}"), "tess@news.example", "test-all-the-things", null);
        // A body that is not JSON at all; with a null cause only the exception type is checked.
        assertLoginFails(answering("<html>"), "tess@news.example", "test-all-the-things", null);
        try {
            // There is no blocking subscription here, so the empty e-mail must throw from getApps
            // itself.
            AppList.getApps(SampleApp.network(), "", "test-all-the-things");
            fail("An empty e-mail is refused before anything is sent");
        } catch (IllegalArgumentException expected) {
            // checked up front
        }
    }

    /**
     * The blocking call rethrows the stream's error wrapped in a RuntimeException, so the
     * LoginFailedException is that exception's cause and the HTTP error lies one level further
     * down. If the call succeeds, fail raises an AssertionError, which this catch does not
     * swallow.
     */
    private static void assertLoginFails(OkNetwork network, String email, String password, String cause) {
        try {
            AppList.getApps(network, email, password).toList().toBlocking().single();
            fail("Login of " + email + " should fail");
        } catch (RuntimeException e) {
            Throwable failure = e.getCause();
            assertTrue(String.valueOf(failure), failure instanceof AppList.LoginFailedException);
            if (cause != null) {
                assertTrue(String.valueOf(failure.getCause()), String.valueOf(failure.getCause()).contains(cause));
            }
        }
    }

    /** A network whose every answer is a 200 with the given body. */
    private static OkNetwork answering(final String body) {
        return new OkNetwork() {
            @Override
            public Observable<Response> execute(Request request) {
                return Observable.just(new Response.Builder()
                        .request(request)
                        .protocol(Protocol.HTTP_1_1)
                        .code(200)
                        .message("OK")
                        .body(ResponseBody.create(MediaType.parse("application/json"), body))
                        .build());
            }

            @Override
            public Observable<Response> getUrl(String url) {
                // Sends URL fetches through execute so both entry points give the same answer.
                return execute(new Request.Builder().url(url).build());
            }
        };
    }
}
