/*
 * Shows one video from a PlayerContainer in a landscape fullscreen layout or a portrait
 * single-video layout, and binds the container's player to the surface, subtitles and control bar.
 * The player goes through setPlayer: the first call only stores it and enables audio, and
 * onCreateView binds it later through setPlayerInternal; a later call unbinds the old container
 * and binds the new one. Size, title and share data are read only while binding, so they must be
 * set before that happens. Player callbacks drive the spinner, the error overlay and the
 * play-again screen with its next-video countdown, and onDestroyView unbinds everything.
 */
package com.obdaro.android.mln.app.ui.stream.video.fragments

import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.video.PlayerContainer
import com.obdaro.android.mln.app.ui.stream.video.Players
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.impl.Shareable
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.SubtitleView
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide

import java.util.Formatter
import java.util.Locale

import pl.droidsonroids.gif.GifImageView

/** Finds a view of the given type, failing with a descriptive message when it is missing. */
private inline fun <reified T : View> View.findViewOrThrow(id: Int): T =
        findViewById<View>(id) as? T
                ?: throw IllegalStateException("Unable to find view with id " +
                        resources.getResourceEntryName(id) + " and type " + T::class.java.simpleName)

class FullscreenVideoFragment : Fragment() {

    // Null until setPlayer runs and again after the view is destroyed; onCreateView shows the
    // error overlay when it is still null.
    private var playerContainer: PlayerContainer? = null

    // Readable from outside but assigned only in onCreateView, so reading it before the view
    // exists throws.
    lateinit var adOverlay: FrameLayout
        private set

    private lateinit var spinner: ProgressBar
    private lateinit var errorLayout: RelativeLayout
    private lateinit var errorSurface: GifImageView
    private lateinit var aspectRatioFrame: AspectRatioFrameLayout
    private lateinit var videoSurface: TextureView
    private lateinit var subtitleView: SubtitleView
    private lateinit var durationView: TextView
    private lateinit var countdownView: TextView
    private lateinit var titleView: TextView
    private lateinit var playAgainButton: ImageButton
    private lateinit var exitButton: ImageButton
    private lateinit var ccButton: ImageButton
    private lateinit var shareButton: ImageButton
    private lateinit var previousButton: ImageButton
    private lateinit var nextButton: ImageButton
    private lateinit var autoPlaySwitch: SwitchCompat
    private lateinit var pausePlayFrame: FrameLayout
    private lateinit var controller: PlayerControlView
    // Both stay -1 (no fixed size) until setPlayerSize runs; setPlayerInternal applies them only
    // when both are positive.
    private var videoHeight = -1
    private var videoWidth = -1
    private var title: String? = null
    private var mediaContainer: FrameLayout? = null
    // Guards against repeated STATE_ENDED callbacks, so the play-again screen and countdown start
    // only once per ending.
    private var ended: Boolean = false
    private var canPrevious = true
    private var canNext = true
    private val defaultCountdown = 3
    // Seconds left before auto-advance; 0 means advance on the next tick, and -1 means the
    // countdown was cancelled by a state change.
    private var count = defaultCountdown
    private var shareData: Shareable.Share? = null
    // lateinit, so setTAG must run before getTAG or the exit button are used, or an
    // UninitializedPropertyAccessException is thrown.
    private lateinit var TAG: String

    // Shared buffer and formatter reused by Util.getStringForTime on every duration tick instead
    // of allocating new ones.
    private val formatBuilder = StringBuilder()
    private val formatter = Formatter(formatBuilder, Locale.getDefault())

    private val videoListener = object : VideoListener {
        override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int,
                                        pixelWidthHeightRatio: Float) {
            // Applies the pixel ratio to the width, so 1440x1080 with a pixel ratio of 1.333 gives
            // about 1.78; a zero height falls back to 1 to avoid dividing by zero.
            val aspectRatio = if (height == 0) 1f else width * pixelWidthHeightRatio / height
            aspectRatioFrame.setAspectRatio(aspectRatio)
        }
        override fun onRenderedFirstFrame() {}
    }

    private val listener = object : Player.DefaultEventListener() {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The spinner is visible only while buffering; every other state hides it, including
            // after previous() or next() showed it.
            if (playbackState == Player.STATE_BUFFERING) showSpinner() else hideSpinner()
            if (playbackState == Player.STATE_ENDED) {
                // Only the first ENDED callback resets the counter to 3 and starts the countdown
                // chain.
                if (!ended) {
                    ended = true
                    showPlayAgain()
                    count = defaultCountdown
                    nextCountdown()
                }
            } else {
                // Any state other than ended cancels the countdown: an already posted tick then
                // sees count -1, skips next() and clears the text.
                hidePlayAgain()
                ended = false
                count = -1
            }
        }

        override fun onPlayerError(error: ExoPlaybackException?) {
            // The flag stays on the container, so binding the same container again shows the error
            // overlay immediately.
            playerContainer?.errored= true
            showError()
        }
    }

    private val updateDurationAction = Runnable { updateDuration() }

    private fun updateDuration() {
        // The one-second refresh loop stops once the controller is hidden; a tap on the video
        // surface starts it again.
        if (controller.visibility != View.VISIBLE) return
        durationView.text = remainingTime()
        durationView.postDelayed(updateDurationAction, 1000)
    }

    private val updateCountdownAction = Runnable { nextCountdown() }

    // With count 3 the ticks show 3, 2 and 1 a second apart, decrementing each time; the tick that
    // finds 0 calls next() and clears the text. When there is no next item it shows the
    // end-of-playlist message instead and stops. The activity checks keep getString from running
    // on a detached fragment.
    private fun nextCountdown() {
        if (!canNext) {
            if (activity == null) return
            countdownView.text = getString(R.string.end_of_playlist)
            count = defaultCountdown
            return
        }
        if (count <= 0) {
            if (count == 0) { next() }
            countdownView.text = ""
        } else {
            if (activity == null) return
            val msg = getString(R.string.next_video_msg) + " " + count.toString() +
                    getString(R.string.ellipses)
            countdownView.setText(msg)
            count--
            countdownView.postDelayed(updateCountdownAction, 1000)
        }
    }

    // A missing player counts as position and duration 0; for example a 90000 ms duration at
    // position 30000 ms yields 60000 ms, shown as 1:00.
    private fun remainingTime(): String = with(playerContainer?.player) {
        val position = this?.currentPosition ?: 0L
        val duration = this?.duration ?: 0L
        val remaining = duration - position
        Util.getStringForTime(formatBuilder, formatter, remaining)
    }

    private fun showSpinner() {
        spinner.visibility = View.VISIBLE
    }

    private fun hideSpinner() {
        spinner.visibility = View.GONE
    }

    // Returns early if the overlay is already up, so the click listener is set once; the video
    // surface goes INVISIBLE, keeping its layout space.
    private fun showError () {
        errorLayout.let {
            if (it.visibility == View.VISIBLE) return
            errorSurface.setImageResource(R.drawable.video_error_bg)
            errorSurface.visibility = View.VISIBLE
            it.visibility = View.VISIBLE
            videoSurface.visibility = View.INVISIBLE
            // Tapping the error overlay brings up the controls so the user can still skip or
            // leave.
            it.setOnClickListener {
                controller.show()
            }
        }
    }

    private fun hideError() {
        errorSurface.visibility = View.GONE
        errorLayout.visibility = View.GONE
        videoSurface.visibility = View.VISIBLE
        errorLayout.setOnClickListener(null)
    }

    // A timeout of 0 keeps the control bar on screen indefinitely, so the play-again button and
    // countdown stay visible.
    private fun showPlayAgain() {
        playAgainButton.visibility = View.VISIBLE
        pausePlayFrame.visibility = View.GONE
        controller.setShowTimeoutMs(0)
        controller.show()
    }

    private fun hidePlayAgain() {
        pausePlayFrame.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the button's space in the control bar.
        playAgainButton.visibility = View.INVISIBLE
        countdownView.text = ""
    }

    // Copies the playback position back to the container before detaching the surface, subtitles,
    // controller and both listeners, then clears the click listeners that would otherwise act on
    // the old container.
    private fun removePlayerContainer() {
        playerContainer?.currentPosition = playerContainer?.player?.currentPosition ?: 0
        playerContainer?.removeSurface(videoSurface)
        playerContainer?.removeTextOutput(subtitleView)
        playerContainer?.controller = null
        playerContainer?.removeListener(listener)
        playerContainer?.player?.removeVideoListener(videoListener)
        playerContainer = null
        controller.player = null
        subtitleView.setCues(null)
        if (errorLayout.visibility == View.VISIBLE) hideError()
        ccButton.setOnClickListener(null)
        videoSurface.setOnClickListener(null)
        exitButton.setOnClickListener(null)
        shareButton.setOnClickListener(null)
    }

    // Needs the inflated views, since it writes to the lateinit fields; onCreateView and the
    // second branch of setPlayer call it.
    private fun setPlayerInternal(playerContainer: PlayerContainer) {
        this.playerContainer = playerContainer
        playerContainer.player?.addVideoListener(videoListener)
        playerContainer.addListener(listener)
        titleView.bindOrHide(title) {
            text = title
        }
        // A fixed size, for example 640x360, is applied to the aspect frame and, in portrait only,
        // to the media container, which is null in landscape.
        if (videoHeight > 0 && videoWidth > 0) {
            with(aspectRatioFrame.layoutParams) {
                height = videoHeight
                width = videoWidth
                aspectRatioFrame.layoutParams = this
            }
            with(mediaContainer?.layoutParams) {
                this?.height = videoHeight
                this?.width = videoWidth
                mediaContainer?.layoutParams = this
            }
            // A fixed player size takes precedence over the video's own aspect ratio
            playerContainer.player?.removeVideoListener(videoListener)
        }
        playerContainer?.setSurface(videoSurface)
        playerContainer?.setTextOutput(subtitleView)
        playerContainer?.controller = controller
        controller.player = playerContainer?.player
        // An errored container shows the overlay, a playing one starts with the controls hidden,
        // and anything else shows the controls and starts the duration refresh.
        if (playerContainer?.errored == true) showError()
        else if (playerContainer?.playing() == true) controller.hide()
        else {
            controller.show()
            updateDuration()
        }
        videoSurface.setOnClickListener {
            controller.show()
            updateDuration()
        }
        // The share button is shown and wired only when share data was supplied before binding.
        with(shareData) {
            if (this == null) shareButton.visibility = View.GONE
            else {
                shareButton.visibility = View.VISIBLE
                shareButton.setOnClickListener { share(shareData!!) }
            }
        }
        // The white icon is set only when captions start on; otherwise the layout's own icon
        // stays.
        if (playerContainer?.ccOn ?: false)
            ccButton.setImageResource(R.drawable.ic_closed_caption_white)
        // The button shows unless the media is known to have no captions; toggling does nothing
        // until the player has found a caption track (a swapped-in item is still loading here).
        if (playerContainer.ccIndex != Players.CC_UNAVAILABLE) {
            ccButton.visibility = View.VISIBLE
            ccButton.setOnClickListener {
                this.playerContainer?.toggleCC()
                if (this.playerContainer?.ccOn ?: false)
                    ccButton.setImageResource(R.drawable.ic_closed_caption_white)
                else
                    ccButton.setImageResource(R.drawable.ic_closed_caption_grey)
            }
        } else ccButton.visibility = View.GONE

        exitButton.setOnClickListener {
            returnToStream()
        }
    }

    // Assumes the host activity implements PlayerActivity; any other host causes a
    // ClassCastException.
    private fun returnToStream() {
        (activity as PlayerActivity).returnToStream(TAG)
    }

    // The spinner shows straight away and stays until the new item reports a state other than
    // buffering.
    private fun previous() {
        if (canPrevious) {
            (activity as PlayerActivity).previous()
            showSpinner()
        }
    }

    // The countdown's auto-advance also comes through here, so canNext gates both the button and
    // automatic playback.
    private fun next() {
        if (canNext) {
            (activity as PlayerActivity).next()
            showSpinner()
        }
    }

    // Along with the flag, the icon shows white when skipping is possible and grey when it is not;
    // requireContext throws if the fragment is detached.
    fun enablePrev() {
        canPrevious = true
        previousButton.setImageDrawable(ContextCompat.getDrawable(requireContext(),
                R.drawable.ic_skip_previous_white))
    }

    fun disablePrev() {
        canPrevious = false
        previousButton.setImageDrawable(ContextCompat.getDrawable(requireContext(),
                R.drawable.ic_skip_previous_grey))
    }

    fun enableNext() {
        canNext = true
        nextButton.setImageDrawable(ContextCompat.getDrawable(requireContext(),
                R.drawable.ic_skip_next_white))
    }

    fun disableNext() {
        canNext = false
        nextButton.setImageDrawable(ContextCompat.getDrawable(requireContext(),
                R.drawable.ic_skip_next_grey))
    }

    // Before the view exists only the first container is stored and its audio enabled; binding
    // waits for onCreateView.
    fun setPlayer(playerContainer: PlayerContainer) {
        if (this.playerContainer == null) {
            playerContainer.enableAudio()
            this.playerContainer = playerContainer
        }
        else {
            removePlayerContainer()
            setPlayerInternal(playerContainer)
        }
    }

    // Takes height first, then width; the values only take effect at the next binding.
    fun setPlayerSize(height: Int, width: Int) {
        videoHeight = height
        videoWidth = width
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun setShareData(data: Shareable.Share?) {
        shareData = data
    }

    fun setTAG(tag: String) { TAG = tag }

    fun getTAG() : String { return TAG }

    // Builds the share intent from the given data and starts it from the fragment's context.
    fun share (data: Shareable.Share) {
        val shareIntent = MlnUriIntents.shareIntent(requireContext(), data)
        requireContext().startActivity(shareIntent)
    }

    // The layout depends on orientation: landscape inflates the fullscreen layout, while portrait
    // inflates the single-video layout with a media container and hides its auto-play switch. The
    // support action bar is hidden here and shown again in onDestroyView.
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v: View
        if(activity is AppCompatActivity) {
            (activity as AppCompatActivity).supportActionBar?.hide()
        }
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            v = inflater.inflate(R.layout.fragment_fullscreen_video, container, false)
            aspectRatioFrame = v.findViewOrThrow(R.id.video_frame)
        }
        else {
            v = inflater.inflate(R.layout.fragment_single_video, container, false)
            autoPlaySwitch = v.findViewOrThrow<SwitchCompat>(R.id.auto_play_switch).also {
                it.visibility = View.GONE
            }
            mediaContainer = v.findViewOrThrow<FrameLayout>(R.id.media_container)
            aspectRatioFrame = v.findViewOrThrow(R.id.video_frame)
        }
        spinner = v.findViewOrThrow<ProgressBar>(R.id.loading_spinner).also {
            it.indeterminateDrawable.colorFilter = MobileLocalNews.getAppThemeTinter().tintFilter()
        }
        // FIT keeps the whole frame visible, letterboxing to whatever ratio the video listener
        // sets.
        aspectRatioFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        adOverlay = v.findViewOrThrow(R.id.ad_overlay)
        errorLayout = v.findViewOrThrow(R.id.error_layout)
        errorSurface = v.findViewOrThrow(R.id.error_gif_surface)
        titleView = v.findViewOrThrow(R.id.title)
        videoSurface = v.findViewOrThrow(R.id.video_surface)
        subtitleView = v.findViewOrThrow(R.id.subtitle_view)
        controller = v.findViewOrThrow(R.id.controller)
        countdownView = controller.findViewOrThrow(R.id.next_countdown)
        pausePlayFrame = controller.findViewById(R.id.pause_play_frame)
        controller.findViewOrThrow<ImageButton>(R.id.play_again).also {
            it.setOnClickListener {
                // Seeking to 0 restarts the item; the state change that follows also cancels any
                // running countdown.
                playerContainer?.player?.seekTo(0)
                hidePlayAgain()
            }
            playAgainButton = it
        }
        durationView = controller.findViewOrThrow(R.id.duration)
        ccButton = controller.findViewOrThrow(R.id.closed_caption)
        previousButton = controller.findViewOrThrow<ImageButton>(R.id.previous).also {
            it.setOnClickListener {
                previous()
            }
        }
        nextButton = controller.findViewOrThrow<ImageButton>(R.id.next).also {
            it.setOnClickListener {
                next()
            }
        }
        shareButton = v.findViewOrThrow(R.id.share)
        // Hidden up front for the case where no player is bound; setPlayerInternal sets the
        // visibility again when one is.
        if (shareData == null) {
            shareButton.visibility = View.GONE
        }
        exitButton = v.findViewOrThrow(R.id.exit_fullscreen)

        // Without a container there is nothing to play, so the error overlay is shown.
        if (playerContainer != null) setPlayerInternal(playerContainer!!)
        else showError()
        return v
    }

    // This clears the player's surface, video listener and event listener directly, so the views
    // can be garbage collected once the fragment's view is gone.
    override fun onDestroyView() {
        (activity as AppCompatActivity).supportActionBar?.show()
        // Stores the position before the player is detached, matching removePlayerContainer.
        playerContainer?.currentPosition = playerContainer?.player?.currentPosition ?: 0
        playerContainer?.player?.removeVideoListener(videoListener)
        playerContainer?.removeListener(listener)
        playerContainer?.player?.clearVideoSurface()
        playerContainer?.player?.removeTextOutput(subtitleView)
        playerContainer?.controller = null
        playerContainer = null
        controller.player = null
        subtitleView.setCues(null)
        if (errorLayout.visibility == View.VISIBLE) hideError()
        ccButton.setOnClickListener(null)
        videoSurface.setOnClickListener(null)
        exitButton.setOnClickListener(null)
        shareButton.setOnClickListener(null)
        super.onDestroyView()
    }

    // With canNext false, a countdown tick still pending after detach reaches the no-next branch,
    // stops at the activity check and never calls next().
    override fun onDetach() {
        canNext = false
        super.onDetach()
    }
}
