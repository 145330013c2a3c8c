/**
 * Stand-in for ExoPlayer 2.7 FixedTrackSelection (no served version has the API this app calls):
 * a selection of one track that never changes. The stand-in's groups hold one track each.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

public final class FixedTrackSelection implements TrackSelection {

    public static final class Factory implements TrackSelection.Factory {
        @Override
        public TrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            // The tracks are ignored; ExoPlayer's requires exactly one.
            return new FixedTrackSelection(group);
        }
    }

    private final TrackGroup group;

    public FixedTrackSelection(TrackGroup group) {
        this.group = group;
    }

    @Override
    public TrackGroup getTrackGroup() {
        return group;
    }
}
