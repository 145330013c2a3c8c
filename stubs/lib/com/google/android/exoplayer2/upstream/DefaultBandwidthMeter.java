/**
 * Stand-in for ExoPlayer 2.7 DefaultBandwidthMeter (no served version has the API this app
 * calls). The stand-in player loads nothing, so there is no bandwidth to measure.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
