/*
 * Stand-in for the Nativo SDK's ad listener (net.nativo.sdk), which no registry serves.
 */
package net.nativo.sdk;

public interface NtvAdListener {
    void onAdLoaded(NtvAdData ad);

    void onAdFailed(String sectionUrl, String reason);
}
