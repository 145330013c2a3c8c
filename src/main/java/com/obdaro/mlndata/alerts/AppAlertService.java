/*
 * Fetches one app's live tile alert file and turns the answer into an optional alert: a missing
 * file means no alert, any other failed status or read error fails the Single, and a parsed array
 * is handed to current to pick the alert.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.alerts.data.LiveTileAlertData;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.base.Optional;

import java.io.IOException;

import org.joda.time.DateTime;

import okhttp3.Response;
import rx.Single;
import rx.functions.Func1;

/**
 * Reads an app's alerts from the content server. Its live tile alert is the first of the app's
 * live tiles that has not ended; an app without live tiles has none.
 */
public class AppAlertService {
    private static final String APPS_URL = "http://api.example/content/v1/apps/";

    private final OkNetwork network;
    private final String appId;

    public AppAlertService(OkNetwork network, String appId) {
        this.network = network;
        this.appId = appId;
    }

    public Single<Optional<LiveTileAlert>> getLiveTileAlert() {
        return network.getUrl(APPS_URL + appId + "/alerts/livetile.json")
            .map(new Func1<Response, Optional<LiveTileAlert>>() {
                @Override
                public Optional<LiveTileAlert> call(Response response) {
                    try {
                        // A 404 means the app has no live tile file, which counts as no alert
                        // rather than as an error.
                        if (response.code() == 404) {
                            return Optional.absent();
                        }
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code() + " for " + response.request().url());
                        }
                        return current(OkUtil.gson().fromJson(response.body().string(), LiveTileAlertData[].class));
                    } catch (IOException e) {
                        // The Func1 can't throw checked exceptions, so the IOException is wrapped
                        // and the returned Single fails with it.
                        throw new RuntimeException(e);
                    } finally {
                        // Closing in finally releases the response on every path: the 404 return,
                        // a success and both thrown errors.
                        response.close();
                    }
                }
            })
            .toSingle();
    }

    private static Optional<LiveTileAlert> current(LiveTileAlertData[] tiles) {
        // Taken once, so every tile is compared against the same instant.
        DateTime now = DateTime.now();
        for (LiveTileAlertData tile : tiles) {
            LiveTileAlert alert = LiveTileAlert.fromData(tile);
            // Tiles are checked in array order, and one with no end display never ends. For
            // example, if the first tile ended yesterday and the second has no end, the second is
            // returned.
            if (!alert.getEndDisplay().isPresent() || alert.getEndDisplay().get().isAfter(now)) {
                return Optional.of(alert);
            }
        }
        return Optional.absent();
    }
}
