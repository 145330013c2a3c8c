/**
 * Stand-in for ExoPlayer 2.7 TrackGroupArray (no served version has the API this app calls).
 * Arrays holding the same groups are equal, so a selection override set for a media's groups
 * still applies when the player selects tracks for that media again.
 */
package com.google.android.exoplayer2.source;

import java.util.Arrays;

public final class TrackGroupArray {
    public static final TrackGroupArray EMPTY = new TrackGroupArray();

    public final int length;
    private final TrackGroup[] trackGroups;

    public TrackGroupArray(TrackGroup... trackGroups) {
        this.trackGroups = trackGroups;
        this.length = trackGroups.length;
    }

    public TrackGroup get(int index) {
        return trackGroups[index];
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TrackGroupArray
                && Arrays.equals(trackGroups, ((TrackGroupArray) other).trackGroups);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(trackGroups);
    }
}
