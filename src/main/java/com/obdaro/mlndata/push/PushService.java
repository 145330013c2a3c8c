package com.obdaro.mlndata.push;

import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.push.data.v2.AppVpd;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import rx.Completable;

import org.jetbrains.annotations.NotNull;

/**
 * Registers the install with the push server.
 */
public interface PushService {

    /**
     * Registers nothing, for apps or installs without push.
     */
    PushService NO_OP = new PushService() {
        @Override
        public Completable register(boolean pushEnabled, @NotNull List<UserChannel> channels) {
            // Completes at once without any network call.
            return Completable.complete();
        }
    };

    /**
     * Tells the push server whether the install takes pushes, and the channels it is subscribed
     * to; the registration replaces the install's previous one. Completes when the server has
     * taken it.
     */
    Completable register(boolean pushEnabled, @NotNull List<UserChannel> channels);

    /**
     * The push server at http://{domain}/push/v2/registrations, which takes the registration as
     * JSON: appId, token, installId, vpd, enabled and channels [{type, id}].
     */
    class Impl implements PushService {

        private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        private final OkNetwork network;
        private final String url;
        private final String appId;
        private final String token;
        private final String installId;
        private final AppVpd vpd;

        public Impl(OkNetwork network, String domain, String appId, String token, String installId, AppVpd vpd) {
            this.network = network;
            // Always http, with the domain used as given.
            this.url = "http://" + domain + "/push/v2/registrations";
            this.appId = appId;
            this.token = token;
            this.installId = installId;
            this.vpd = vpd;
        }

        @Override
        public Completable register(boolean pushEnabled, @NotNull List<UserChannel> channels) {
            // A fresh Registration for each call, since it is mutable; its channels list starts
            // empty.
            final Registration registration = new Registration();
            registration.appId = appId;
            registration.token = token;
            registration.installId = installId;
            registration.vpd = vpd;
            registration.enabled = pushEnabled;
            for (UserChannel channel : channels) {
                // Each channel is sent as its type's contentType and its id, in list order.
                registration.channels.add(new ChannelData(channel.getType().contentType, channel.getId()));
            }
            final Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(JSON, OkUtil.gson().toJson(registration)))
                    .build();
            // Nothing is sent until the Completable is subscribed. A non-2xx answer fails it, and
            // the body is read and discarded.
            return network.execute(request).compose(OkNetwork.AS_STRING).toCompletable();
        }

        /**
         * The field names are the JSON keys of the registration.
         */
        private static class Registration {
            @Expose String appId;
            @Expose String token;
            @Expose String installId;
            @Expose AppVpd vpd;
            @Expose boolean enabled;
            @Expose List<ChannelData> channels = new ArrayList<>();
        }

        private static class ChannelData {
            @Expose final String type;
            @Expose final String id;

            ChannelData(String type, String id) {
                this.type = type;
                this.id = id;
            }
        }
    }
}
