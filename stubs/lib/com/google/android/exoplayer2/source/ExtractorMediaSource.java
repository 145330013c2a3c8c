/**
 * Stand-in for ExoPlayer 2.7 ExtractorMediaSource (no served version has the API this app calls):
 * a progressive media file (e.g. MP4) with a video and an audio track. Nothing is loaded.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;

public final class ExtractorMediaSource extends MediaSource {

    public ExtractorMediaSource(Uri uri) {
        super(uri, C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO);
    }
}
