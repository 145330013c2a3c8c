/**
 * Stand-in for ExoPlayer 2.7 TrackSelectionArray (no served version has the API this app calls):
 * the selection of each renderer, null where a renderer plays nothing.
 */
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
    public final int length;
    private final TrackSelection[] trackSelections;

    public TrackSelectionArray(TrackSelection... trackSelections) {
        this.trackSelections = trackSelections;
        this.length = trackSelections.length;
    }

    public TrackSelection get(int index) {
        return trackSelections[index];
    }
}
