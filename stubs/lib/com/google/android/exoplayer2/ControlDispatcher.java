/**
 * Stand-in for ExoPlayer 2.7 ControlDispatcher (no served version has the API this app calls):
 * carries out the play and pause a user asks for on a player's controls, so an app can add to or
 * refuse them.
 */
package com.google.android.exoplayer2;

/**
 * ExoPlayer's also dispatches seeks, repeat mode and shuffle; this one has play and pause only.
 */
public interface ControlDispatcher {

    /** @return whether the request was dispatched to the player */
    boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady);
}
