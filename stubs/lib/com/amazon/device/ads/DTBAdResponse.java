/*
 * Stand-in for the Amazon A9 SDK's DTBAdResponse (com.amazon.device.ads), which no registry
 * serves: the key-values of a winning bid, for the display and the video ad server requests.
 */
package com.amazon.device.ads;

import java.util.List;
import java.util.Map;

public final class DTBAdResponse {
    private final Map<String, List<String>> displayParams;
    private final Map<String, String> videoParams;

    DTBAdResponse(Map<String, List<String>> displayParams, Map<String, String> videoParams) {
        this.displayParams = displayParams;
        this.videoParams = videoParams;
    }

    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() {
        return displayParams;
    }

    public Map<String, String> getDefaultVideoAdsRequestCustomParams() {
        return videoParams;
    }
}
