/*
 * Stand-in for the Amazon A9 SDK's DTBAdRequest (com.amazon.device.ads), which no registry serves.
 * No A9 bidder can be reached from here, so a request for registered sizes answers "no fill"; a
 * request without registration or sizes fails as the SDK does.
 */
package com.amazon.device.ads;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DTBAdRequest {
    private List<DTBAdSize> sizes = Collections.emptyList();

    public DTBAdRequest(Context context) {
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = Arrays.asList(sizes);
    }

    public void loadAd(DTBAdCallback callback) {
        if (AdRegistration.getAppKey() == null) {
            callback.onFailure(new AdError(AdError.ErrorCode.INTERNAL_ERROR, "AdRegistration has no app key"));
        } else if (sizes.isEmpty()) {
            callback.onFailure(new AdError(AdError.ErrorCode.INTERNAL_ERROR, "No ad sizes to bid on"));
        } else {
            callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "No bid for slot " + sizes.get(0).getSlotUUID()));
        }
    }
}
