/**
 * Stand-in for ExoPlayer 2.7 HlsMediaSource (no served version has the API this app calls): an HLS
 * stream with a video, an audio and a caption track (ExoPlayer 2.7's HLS extractors expose one
 * CEA-608 caption track unless the playlist declares others). Nothing is loaded.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;

public final class HlsMediaSource extends MediaSource {

    public HlsMediaSource(Uri uri) {
        super(uri, C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT);
    }
}
