/**
 * Stand-in for ExoPlayer 2.7 TrackGroup (no served version has the API this app calls): one track
 * of a media, known only by its type since nothing is decoded.
 */
package com.google.android.exoplayer2.source;

public final class TrackGroup {
    /** The track's C.TRACK_TYPE_* value. */
    public final int type;

    public TrackGroup(int type) {
        this.type = type;
    }
}
