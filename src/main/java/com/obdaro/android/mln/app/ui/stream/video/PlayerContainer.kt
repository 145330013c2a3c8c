/*
 * Wraps one SimpleExoPlayer and its DefaultTrackSelector for a video list item, adding
 * closed-caption switching, audio focus and mute handling, and auto-advance after errors. The init
 * block registers an event listener whose callbacks drive the shared flags. Track changes locate
 * the caption renderer, and the ready state clears switchingVideo and applies the volume chosen by
 * mute or enableAudio. Errors schedule next on a timer while a view holder is attached. The
 * context must be a PlayerActivity for previous and next to act, and an AppCompatActivity for the
 * audio-focus calls; destroy undoes the setup and releases the player.
 */
package com.obdaro.android.mln.app.ui.stream.video

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.view.TextureView
import android.view.View
import android.widget.ImageButton

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.video.Players.Companion.CC_UNAVAILABLE
import com.obdaro.android.mln.app.ui.stream.video.Players.Companion.CC_UNSET
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.text.TextOutput
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.FixedTrackSelection
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerControlView
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError

import java.util.Timer
import java.util.TimerTask

class PlayerContainer(
        val context: Context,
        val player: SimpleExoPlayer,
        private val trackSelector: DefaultTrackSelector
) {
    /**
     * Holds the renderer index of the text track, CC_UNSET until tracks are searched, or
     * CC_UNAVAILABLE when there is none; toggleCC acts only on a real index.
     */
    var ccIndex: Int = CC_UNSET
    var ccOn = false
    var attached = false
    var errored = false
    /**
     * Set when previous or next hands off to the activity, and cleared when the new item reaches
     * READY or fails, so next does not advance twice.
     */
    var switchingVideo = false
    var controller: PlayerControlView? = null
    var autoPlay = false
    var audioOn = false
    var currentPosition: Long = 0

    /**
     * Only a full gain restores volume to 1.0; a duck halves it, and the transient gains resume
     * playback without changing the volume.
     */
    private val audioListener = AudioManager.OnAudioFocusChangeListener {
        when (it) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                player.volume = 1.0f
                player.playWhenReady = true
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                player.playWhenReady = false
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                player.playWhenReady = false

            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                player.volume = 0.5f
            }
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
                player.playWhenReady = true
            }
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> {
                player.playWhenReady = true
            }
        }
    }

    private val playerEventListener = object : Player.DefaultEventListener() {
        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            // An empty track list resets caption state so the next item searches again; because
            // the search runs only while ccIndex is CC_UNSET, a non-empty change keeps an index
            // already found.
            if (trackGroups.length > 0) {
                findClosedCaptionIndex()
            } else {
                ccIndex = CC_UNSET
                ccOn = false
                errored = false
            }
        }

        // Errors only auto-advance while a view holder is attached. Any pending advance is
        // cancelled and a new one is scheduled 4000 ms later; next() then runs on the main
        // thread, as the views it moves the player between must.
        override fun onPlayerError(error: ExoPlaybackException) {
            if (attached) {
                errored = true
                switchingVideo = false
                try {
                    cancelNext()
                    // A cancelled Timer cannot schedule again, so each error gets a fresh one that
                    // cancelNext can stop.
                    timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            Handler(Looper.getMainLooper()).post { next() }
                        }
                    }, 4000)
                } catch (exc: Exception) {
                }
            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playWhenReady) {
                controller?.showTimeoutMs = 5000
                if (playbackState == Player.STATE_READY) {
                    switchingVideo = false
                    if (audioOn) {
                        val audioManager = (context as AppCompatActivity).getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        audioManager.requestAudioFocus(audioListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                        player.volume = 1.0f
                    } else {
                        player.volume = 0.0f
                    }
                }
            }
            // A non-positive timeout keeps the controller visible while paused; while playing it
            // hides after 5000 ms.
            if (!playWhenReady) {
                controller?.showTimeoutMs = 0
            }
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
            // Not needed
        }
    }

    init {
        player.addListener(playerEventListener)
    }

    internal fun findClosedCaptionIndex() {
        if (ccIndex == CC_UNSET) {
            // Without mapped track info, ccIndex stays CC_UNSET, so the search retries on the next
            // track change.
            val mappedTrackInfo = trackSelector.currentMappedTrackInfo ?: return
            // Takes the first renderer that has track groups and is a text renderer: with video,
            // audio and text renderers at 0, 1 and 2, ccIndex becomes 2.
            for (i in 0 until mappedTrackInfo.length) {
                if (mappedTrackInfo.getTrackGroups(i).length > 0) {
                    when (player.getRendererType(i)) {
                        C.TRACK_TYPE_TEXT -> {
                            ccIndex = i
                            // Shows the CC icon again if an earlier item without captions hid it
                            controller?.findViewById<View>(R.id.closed_caption)?.visibility = View.VISIBLE
                            return
                        }
                    }
                }
            }
            ccIndex = CC_UNAVAILABLE
            // Hide the CC icon if it's not available
            controller?.let {
                val button = it.findViewWithError<ImageButton>(R.id.closed_caption)
                button.visibility = View.GONE
            }
        }
    }

    private fun clearCC() {
        trackSelector.clearSelectionOverrides()
    }

    private fun enableCC() {
        // Drops overrides on every renderer, then forces the caption renderer to track 0 of group
        // 0 with a fixed selection.
        clearCC()
        trackSelector.setSelectionOverride(ccIndex, trackSelector.currentMappedTrackInfo.getTrackGroups(ccIndex),
                MappingTrackSelector.SelectionOverride(FixedTrackSelection.Factory(), 0, 0))
        ccOn = true
    }

    private fun disableCC() {
        clearCC()
        ccOn = false
    }

    fun previous() {
        (context as? PlayerActivity)?.let {
            it.previous()
            switchingVideo = true
        }
    }

    fun next() {
        // Advances only when autoPlay is on and no switch is pending; onPlayerError clears
        // switchingVideo first so its scheduled call is not blocked.
        if (autoPlay && !switchingVideo) {
            errored = false
            (context as? PlayerActivity)?.let {
                it.next()
                switchingVideo = true
            }
        }
    }

    fun addListener(listener: Player.EventListener) {
        player.addListener(listener)
    }

    fun removeListener(listener: Player.EventListener) {
        player.removeListener(listener)
    }

    fun setSurface(surface: TextureView) {
        player.setVideoTextureView(surface)
    }

    fun removeSurface(surface: TextureView? = null) {
        // With no argument, clears whatever surface the player renders to; with a view, ExoPlayer
        // clears it only if that view is the current one.
        if (surface == null) {
            player.clearVideoSurface()
        } else {
            player.clearVideoTextureView(surface)
        }
    }

    fun setTextOutput(listener: TextOutput) {
        player.addTextOutput(listener)
    }

    fun removeTextOutput(listener: TextOutput) {
        player.removeTextOutput(listener)
    }

    fun cancelNext() {
        // Stops a pending advance and leaves this Timer unusable, which is why onPlayerError
        // replaces it.
        timer.cancel()
        timer.purge()
    }

    fun viewHolderDetached() {
        // Errors after this no longer schedule an advance, but one already scheduled still runs
        // unless cancelNext is called.
        attached = false
        errored = false
    }

    fun viewHolderAttached() {
        attached = true
    }

    fun toggleCC() {
        if (ccIndex != CC_UNSET && ccIndex != CC_UNAVAILABLE) {
            if (ccOn) {
                disableCC()
            } else {
                enableCC()
            }
        }
    }

    fun mute() {
        audioOn = false
        player.volume = 0.0f
    }

    fun enableAudio() {
        audioOn = true
        player.volume = 1.0f
    }

    fun releaseAudio() {
        val audioManager = (context as AppCompatActivity).getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.abandonAudioFocus(audioListener)
    }

    fun playing(): Boolean {
        return player.playWhenReady
    }

    /**
     * Cancels any pending advance, so none fires after release.
     */
    fun destroy() {
        cancelNext()
        controller = null
        releaseAudio()
        // Removing the listener before release stops its callbacks from acting on this container
        // after teardown.
        player.removeListener(playerEventListener)
        player.release()
    }

    /**
     * Starts as an idle Timer so cancelNext works before any error; declared after init, it is
     * assigned only after the listener is registered.
     */
    internal var timer: Timer = Timer()

}
