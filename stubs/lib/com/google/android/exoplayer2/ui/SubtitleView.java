/**
 * Stand-in for ExoPlayer 2.7 SubtitleView (no served version has the API this app calls): a plain
 * View that keeps the captions it is given and the user's caption style and size from the system
 * settings. It draws nothing.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.CaptioningManager;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;

import java.util.List;

public final class SubtitleView extends View implements TextOutput {
    /** ExoPlayer's caption text size, as a fraction of the view's height, at font scale 1. */
    private static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;

    private List<Cue> cues;
    private CaptioningManager.CaptionStyle style;
    private float textSizeFraction = DEFAULT_TEXT_SIZE_FRACTION;

    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onCues(List<Cue> cues) {
        setCues(cues);
    }

    /** Null or empty clears the captions. */
    public void setCues(List<Cue> cues) {
        this.cues = cues;
    }

    public void setUserDefaultStyle() {
        // No API level or edit-mode check; ExoPlayer's uses its default style below API 19.
        style = captioningManager().getUserStyle();
    }

    public void setUserDefaultTextSize() {
        textSizeFraction = DEFAULT_TEXT_SIZE_FRACTION * captioningManager().getFontScale();
    }

    private CaptioningManager captioningManager() {
        return (CaptioningManager) getContext().getSystemService(Context.CAPTIONING_SERVICE);
    }
}
