/*
 * Stand-in for play-services-ads' PublisherAdRequest (com.google.android.gms.ads.doubleclick): a DFP
 * request as its builder makes it. No ad service can be reached from here, so nothing reads its
 * targeting.
 */
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

import java.util.List;

public final class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    public static final class Builder {

        public Builder addCustomTargeting(String key, String value) {
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            return this;
        }

        public Builder setLocation(Location location) {
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
