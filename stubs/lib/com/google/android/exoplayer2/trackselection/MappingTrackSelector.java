/**
 * Stand-in for ExoPlayer 2.7 MappingTrackSelector (no served version has the API this app calls):
 * maps a media's track groups to the player's renderers by track type and selects a track for
 * each renderer, where set from a selection override. Changing the overrides makes the player
 * select again.
 */
package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MappingTrackSelector {

    /** Plays the given tracks of the group at groupIndex, made by factory. */
    public static final class SelectionOverride {
        public final TrackSelection.Factory factory;
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }

    /** The track groups mapped to each renderer. */
    public static final class MappedTrackInfo {
        /** The number of renderers. */
        public final int length;
        private final TrackGroupArray[] rendererTrackGroups;

        MappedTrackInfo(TrackGroupArray[] rendererTrackGroups) {
            this.rendererTrackGroups = rendererTrackGroups;
            this.length = rendererTrackGroups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }
    }

    private final SparseArray<Map<TrackGroupArray, SelectionOverride>> overrides = new SparseArray<>();
    private MappedTrackInfo currentMappedTrackInfo;
    private Runnable invalidationListener;

    /** The mapping of the last selection, null before the player has selected any tracks. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    /** Overrides the selection of the renderer while it is mapped to exactly these groups. */
    public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        Map<TrackGroupArray, SelectionOverride> rendererOverrides = overrides.get(rendererIndex);
        if (rendererOverrides == null) {
            rendererOverrides = new HashMap<>();
            overrides.put(rendererIndex, rendererOverrides);
        }
        // A null override falls back to selectTrack; in ExoPlayer a null override turns the
        // renderer off.
        rendererOverrides.put(groups, override);
        // Invalidates even for an unchanged override, which ExoPlayer's skips.
        invalidate();
    }

    public final void clearSelectionOverrides() {
        if (overrides.size() == 0) {
            return;
        }
        overrides.clear();
        invalidate();
    }

    /** Called by the player that uses this selector; it selects again when the overrides change. */
    public final void init(Runnable invalidationListener) {
        this.invalidationListener = invalidationListener;
    }

    /** Called by the player: maps the groups to the renderers playing their type and selects. */
    public final TrackSelectionArray selectTracks(int[] rendererTrackTypes, TrackGroupArray trackGroups) {
        TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[rendererTrackTypes.length];
        TrackSelection[] selections = new TrackSelection[rendererTrackTypes.length];
        for (int renderer = 0; renderer < rendererTrackTypes.length; renderer++) {
            List<TrackGroup> mapped = new ArrayList<>();
            for (int i = 0; i < trackGroups.length; i++) {
                // Matched by type alone, so renderers of one type share the same groups; ExoPlayer
                // gives each group to one renderer by format support.
                if (trackGroups.get(i).type == rendererTrackTypes[renderer]) {
                    mapped.add(trackGroups.get(i));
                }
            }
            TrackGroupArray groups = new TrackGroupArray(mapped.toArray(new TrackGroup[0]));
            rendererTrackGroups[renderer] = groups;
            Map<TrackGroupArray, SelectionOverride> rendererOverrides = overrides.get(renderer);
            SelectionOverride override = rendererOverrides == null ? null : rendererOverrides.get(groups);
            selections[renderer] = override != null
                    ? override.factory.createTrackSelection(groups.get(override.groupIndex), override.tracks)
                    : selectTrack(rendererTrackTypes[renderer], groups);
        }
        currentMappedTrackInfo = new MappedTrackInfo(rendererTrackGroups);
        return new TrackSelectionArray(selections);
    }

    /** The selection of a renderer without an override, or null to leave it off. */
    protected abstract TrackSelection selectTrack(int trackType, TrackGroupArray groups);

    private void invalidate() {
        if (invalidationListener != null) {
            invalidationListener.run();
        }
    }
}
