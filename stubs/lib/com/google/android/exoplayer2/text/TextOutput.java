/**
 * Stand-in for ExoPlayer 2.7 TextOutput (no served version has the API this app calls): receives
 * the captions to show.
 */
package com.google.android.exoplayer2.text;

import java.util.List;

public interface TextOutput {
    void onCues(List<Cue> cues);
}
