/*
 * Stand-in for the Amazon A9 SDK's DTBAdUtil (com.amazon.device.ads), which no registry serves:
 * turns a bid into DFP custom targeting or VAST tag parameters.
 */
package com.amazon.device.ads;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import java.util.List;
import java.util.Map;

public enum DTBAdUtil {
    INSTANCE;

    public PublisherAdRequest.Builder createPublisherAdRequestBuilder(DTBAdResponse response) {
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        for (Map.Entry<String, List<String>> param : response.getDefaultDisplayAdsRequestCustomParams().entrySet()) {
            builder.addCustomTargeting(param.getKey(), param.getValue());
        }
        return builder;
    }

    public Map<String, String> createVideoAdRequestParams(DTBAdResponse response) {
        return response.getDefaultVideoAdsRequestCustomParams();
    }
}
