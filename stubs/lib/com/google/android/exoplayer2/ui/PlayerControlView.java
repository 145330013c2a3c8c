/**
 * Stand-in for ExoPlayer 2.7 PlayerControlView (no served version has the API this app calls): a
 * plain FrameLayout (its controls are the children the app's layout gives it) that keeps its
 * player and shows and hides itself, hiding again showTimeoutMs after it was shown (never when
 * the timeout is 0 or less). Like ExoPlayer's, it plays and pauses the player with the layout's
 * exo_play and exo_pause buttons, if the layout has them, showing the one that applies; this
 * stand-in has no R of its own, so it finds them by name in the app's resources.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.Player;

public class PlayerControlView extends FrameLayout {
    public static final int DEFAULT_SHOW_TIMEOUT_MS = 5000;

    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    private final Player.EventListener playerListener = new Player.DefaultEventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updatePlayPauseButton();
        }
    };
    private Player player;
    private ControlDispatcher controlDispatcher;
    private int showTimeoutMs = DEFAULT_SHOW_TIMEOUT_MS;
    private View playButton;
    private View pauseButton;

    public PlayerControlView(Context context) {
        this(context, null);
    }

    public PlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        playButton = findControl("exo_play", true);
        pauseButton = findControl("exo_pause", false);
        updatePlayPauseButton();
    }

    private View findControl(String name, final boolean playWhenReady) {
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        View control = id == 0 ? null : findViewById(id);
        if (control != null) {
            control.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (player == null) {
                        return;
                    }
                    if (controlDispatcher == null) {
                        player.setPlayWhenReady(playWhenReady);
                    } else {
                        controlDispatcher.dispatchSetPlayWhenReady(player, playWhenReady);
                    }
                }
            });
        }
        return control;
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
        }
        updatePlayPauseButton();
    }

    /** Null plays and pauses the player directly. */
    public void setControlDispatcher(ControlDispatcher controlDispatcher) {
        this.controlDispatcher = controlDispatcher;
    }

    private void updatePlayPauseButton() {
        boolean playing = player != null && player.getPlayWhenReady();
        if (playButton != null) {
            playButton.setVisibility(playing ? GONE : VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? VISIBLE : GONE);
        }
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
            // Posted even while detached; ExoPlayer's waits until attached and then posts the time
            // left.
            postDelayed(hideAction, showTimeoutMs);
        }
    }
}
