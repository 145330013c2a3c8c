/*
 * Stand-in for play-services-ads' AdRequest (com.google.android.gms.ads): the error codes a failed
 * load reports to its AdListener. Google's ad servers can't be reached from here, so the DFP
 * stand-ins answer every load with ERROR_CODE_NO_FILL, unless a test gives AdLoader an ad.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }
}
