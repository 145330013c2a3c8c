/**
 * Stand-in for ExoPlayer 2.7 PlaybackParameters (no served version has the API this app calls).
 * The stand-in player always plays at normal speed and pitch, so it never reports a change.
 */
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    public final float speed;
    public final float pitch;

    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
