/**
 * Stand-in for ExoPlayer 2.7 VideoListener (no served version has the API this app calls). The
 * stand-in player decodes no frames, so it never calls these.
 */
package com.google.android.exoplayer2.video;

public interface VideoListener {
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    void onRenderedFirstFrame();
}
