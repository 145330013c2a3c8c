package com.obdaro.android.mln.app.ui.stream.video.interfaces

import com.obdaro.android.mln.app.ui.stream.video.PlayerContainer

/**
 * The Playable interface defines the mechanism for sharing a single player instance across
 * multiple fragments by detaching and reattaching it through a [PlayerContainer].
 */

interface Playable {

    /**
     * Attaches player to player container (passed in by listener); by default playback does not
     * start automatically and audio is turned off
     * @param playerContainer acts as container for player; allows player to be reattached
     */
    fun setPlayer(playerContainer: PlayerContainer, autoPlay: Boolean = false, withAudio: Boolean = false)

    /**
     * Called when player is in background and should be reattached (uses instance of player
     * contained by playerContainer)
     * @param playerContainer acts as container for player; allows player to be reattached
     */

    fun resumeMedia(playerContainer: PlayerContainer)

    /**
     * Pauses playback of the current media.
     */
    fun pauseMedia()

    /**
     * Starts playback of the current media.
     */

    fun playMedia()

    /**
     * Detaches the player.
     */

    fun removePlayer()
}
