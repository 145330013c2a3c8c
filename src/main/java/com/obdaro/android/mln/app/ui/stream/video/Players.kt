/*
 * Builds one ExoPlayer lazily, on the first getPlayerContainer call, and wraps it with its
 * adaptive track selector in a PlayerContainer. The auto-play flag is kept here, so a value set
 * before the player exists still reaches the container. destroy releases the container and clears
 * the flag, so the next request builds a fresh player.
 */
package com.obdaro.android.mln.app.ui.stream.video

import android.content.Context
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter

class Players(private val context: Context) {

    private var playerContainer: PlayerContainer? = null

    private var autoPlay = false

    private var initialized = false

    fun getPlayerContainer(): PlayerContainer {
        if (!initialized) {
            initializePlayer()
        }
        // After initializePlayer runs, the container stays non-null until destroy, which also
        // resets initialized.
        return this.playerContainer!!
    }

    private fun initializePlayer() {

        // 1. Create a default TrackSelector
        val videoTrackSelectionFactory: TrackSelection.Factory = AdaptiveTrackSelection.Factory(DefaultBandwidthMeter())
        val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)

        // 2. Create the player
        val player = ExoPlayerFactory.newSimpleInstance(DefaultRenderersFactory(context, null, 0), trackSelector)
        this.playerContainer = PlayerContainer(context, player, trackSelector)
        // Applies a flag that setAutoPlay stored before any container existed.
        playerContainer?.autoPlay = autoPlay
        initialized = true
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
        // Before creation or after destroy, only the stored field changes.
        playerContainer?.autoPlay = autoPlay
    }

    fun destroy() {
        this.playerContainer?.destroy()
        this.playerContainer = null
        initialized = false
    }

    companion object {
        val CC_UNAVAILABLE = -1
        val CC_UNSET = -2
    }
}
