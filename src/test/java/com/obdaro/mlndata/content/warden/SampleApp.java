/*
 * Starts one content server per JVM and builds one ContentWarden on it for the app id YOUR_APP_ID.
 * Both are created lazily and cached in static fields, and both getters are synchronized, so
 * concurrent first calls create just one of each. network() instead gives a new client on every
 * call, sending all HTTP through the local server as a proxy.
 */
package com.obdaro.mlndata.content.warden;

import com.obdaro.mlndata.network.OkHttpNetworkClient;
import com.obdaro.mlndata.network.OkNetwork;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.OkHttpClient;
import standin.server.ContentServer;

/**
 * Test helper: the content server stand-in, started once, and the sample app loaded from it as
 * the app loads it (no hidden content, Android only, no radar without Play services).
 */
public final class SampleApp {

    private static ContentServer server;
    private static ContentWarden warden;

    private SampleApp() {
    }

    public static synchronized ContentServer server() {
        if (server == null) {
            try {
                // Port 0 is passed here, and the port actually in use is read back later through
                // getPort for the proxy.
                server = ContentServer.startDefault(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    public static OkNetwork network() {
        return new OkHttpNetworkClient(new OkHttpClient.Builder()
                .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server().getPort())))
                .build());
    }

    public static synchronized ContentWarden warden() {
        if (warden == null) {
            CategoryConverter converter = new CategoryConverter.Builder()
                    .filterDead(true)
                    .filterEmpty(true)
                    .filterDeviceTypes("android")
                    .filterUnknown(true)
                    .filterUnsupportedRadar(true)
                    .build();
            // single() blocks until the app is loaded. If loading fails, the exception reaches the
            // caller and warden stays null, so the next call tries again.
            warden = ContentWarden.createForApp(new MlnContentSource(network(), converter), "YOUR_APP_ID",
                    ContentWarden.AppType.ANDROID).toBlocking().single();
        }
        return warden;
    }
}
