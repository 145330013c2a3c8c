/**
 * Stand-in for ExoPlayer 2.7 TrackSelection (no served version has the API this app calls): the
 * track group a renderer plays.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

public interface TrackSelection {

    interface Factory {
        TrackSelection createTrackSelection(TrackGroup group, int... tracks);
    }

    TrackGroup getTrackGroup();
}
