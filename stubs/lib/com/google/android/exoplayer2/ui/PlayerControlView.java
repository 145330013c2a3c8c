/**
 * Stand-in for ExoPlayer 2.7 PlayerControlView (no served version has the API this app calls): a
 * plain FrameLayout (its controls are the children the app's layout gives it) that keeps its
 * player and shows and hides itself, hiding again showTimeoutMs after it was shown (never when
 * the timeout is 0 or less).
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerControlView extends FrameLayout {
    public static final int DEFAULT_SHOW_TIMEOUT_MS = 5000;

    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    private Player player;
    private int showTimeoutMs = DEFAULT_SHOW_TIMEOUT_MS;

    public PlayerControlView(Context context) {
        this(context, null);
    }

    public PlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public int getShowTimeoutMs() {
        return showTimeoutMs;
    }

    /** A shown view hides this long from now. */
    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
        if (getVisibility() == VISIBLE) {
            hideAfterTimeout();
        }
    }

    public void show() {
        setVisibility(VISIBLE);
        hideAfterTimeout();
    }

    public void hide() {
        removeCallbacks(hideAction);
        setVisibility(GONE);
    }

    private void hideAfterTimeout() {
        removeCallbacks(hideAction);
        if (showTimeoutMs > 0) {
            postDelayed(hideAction, showTimeoutMs);
        }
    }
}
