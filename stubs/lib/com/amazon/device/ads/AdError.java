/*
 * Stand-in for the Amazon A9 / Transparent Ad Marketplace SDK (com.amazon.device.ads), which no
 * registry serves. Why a bid request failed.
 */
package com.amazon.device.ads;

public final class AdError {

    public enum ErrorCode {
        NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
    }

    private final ErrorCode code;
    private final String message;

    AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError(" + code + ": " + message + ")";
    }
}
