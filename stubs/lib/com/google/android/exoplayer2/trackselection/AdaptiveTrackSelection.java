/**
 * Stand-in for ExoPlayer 2.7 AdaptiveTrackSelection (no served version has the API this app
 * calls). Each stand-in group holds one track and nothing is loaded whose bandwidth could be
 * measured, so there is nothing to adapt between: the factory makes fixed selections.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {

    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {

        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }

        @Override
        public TrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            // The tracks and the meter are ignored, unlike ExoPlayer's, which adapts among the
            // given tracks.
            return new FixedTrackSelection(group);
        }
    }
}
