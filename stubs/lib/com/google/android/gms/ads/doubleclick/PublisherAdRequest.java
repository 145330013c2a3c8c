/*
 * Stand-in for play-services-ads' PublisherAdRequest (com.google.android.gms.ads.doubleclick): the
 * targeting of a DFP request, as its builder is given it.
 */
package com.google.android.gms.ads.doubleclick;

import android.location.Location;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PublisherAdRequest {

    private final Map<String, String> customTargeting;
    private final Location location;
    private final String contentUrl;

    private PublisherAdRequest(Builder builder) {
        customTargeting = new LinkedHashMap<>(builder.customTargeting);
        location = builder.location;
        contentUrl = builder.contentUrl;
    }

    public static final class Builder {
        private final Map<String, String> customTargeting = new LinkedHashMap<>();
        private Location location;
        private String contentUrl;

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.put(key, TextUtils.join(",", values));
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
