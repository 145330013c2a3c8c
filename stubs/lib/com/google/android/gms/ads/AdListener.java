/*
 * Stand-in for play-services-ads' AdListener (com.google.android.gms.ads): told when a load ends.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
