/*
 * Stand-in for the Amazon A9 SDK's DTBAdCallback (com.amazon.device.ads), which no registry serves.
 */
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse response);
}
