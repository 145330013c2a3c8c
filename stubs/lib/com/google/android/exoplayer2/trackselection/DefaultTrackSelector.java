/**
 * Stand-in for ExoPlayer 2.7 DefaultTrackSelector (no served version has the API this app calls).
 * Video and audio play their first group; captions stay off until an override selects them, as
 * no caption language is preferred.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroupArray;

public class DefaultTrackSelector extends MappingTrackSelector {
    private final TrackSelection.Factory adaptiveTrackSelectionFactory;

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    @Override
    protected TrackSelection selectTrack(int trackType, TrackGroupArray groups) {
        if (trackType == C.TRACK_TYPE_TEXT || groups.length == 0) {
            return null;
        }
        // Always group 0, track 0; ExoPlayer's ranks the tracks by their formats.
        return adaptiveTrackSelectionFactory.createTrackSelection(groups.get(0), 0);
    }
}
