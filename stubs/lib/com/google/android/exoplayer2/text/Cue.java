/**
 * Stand-in for ExoPlayer 2.7 Cue (no served version has the API this app calls): one caption.
 */
package com.google.android.exoplayer2.text;

public final class Cue {
    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
