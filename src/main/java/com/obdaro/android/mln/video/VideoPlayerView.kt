/*
 * Draws a host-owned ExoPlayer on a TextureView with a custom control bar. setPlayer attaches the
 * player's video, captions and state listener; prepare loads media and starts it through
 * setPlayWhenReady; removePlayer and destroy undo all of this. While the controls are visible,
 * updateProgress reposts itself every second to refresh the seek bar and times. Play and pause can
 * go through an AudioFocusDispatcher shared by this view's calls and the controller's buttons, and
 * captions are switched by an override on the player's track selector.
 */
package com.obdaro.android.mln.video

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.FixedTrackSelection
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.util.Util
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError
import com.obdaro.android.mln.R
import java.util.Formatter
import java.util.Locale

/**
 * A video with its own controls: play and pause, a seek bar, captions when the media has them,
 * previous and next, share and an exit button whose icon the host chooses. Taps on the controls
 * other than play, pause, seek and captions go to the host's [OnControlClick]. The host owns the
 * player; this view only shows it.
 */
class VideoPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Lets the host react to the controls this view doesn't handle itself.
     */
    interface OnControlClick {
        fun onControlClick(control: Control)

        enum class Control {
            EXIT, SHARE, PREVIOUS, NEXT
        }
    }

    private var player: SimpleExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Kept so that this view's own play and pause calls, and each newly set player's controller,
     * use the same dispatcher.
     */
    private var controlDispatcher: AudioFocusDispatcher? = null
    private var controlClickListener: OnControlClick? = null
    /**
     * Index of the player's renderer that shows captions, or -1 when the current media has none.
     */
    private var captionRenderer = -1
    /**
     * Whether a caption override is set on the track selector; reset whenever the caption renderer
     * goes away.
     */
    private var captionsOn = false
    /**
     * True while the user drags the seek bar, so the once-a-second refresh doesn't pull the thumb
     * back.
     */
    private var seeking = false

    private val formatBuilder = StringBuilder()
    /**
     * One buffer and formatter serve every time label; each Util.getStringForTime call rewrites
     * the buffer and returns a new string.
     */
    private val formatter = Formatter(formatBuilder, Locale.getDefault())

    init {
        // Must stay above the view properties: Kotlin runs initializers and init blocks in
        // declaration order, and the findViewWithError lookups below need the inflated layout.
        LayoutInflater.from(context).inflate(R.layout.view_video_player, this, true)
    }

    private val surface: TextureView = findViewWithError(R.id.video_surface)
    private val subtitleView: SubtitleView = findViewWithError(R.id.subtitle_view)
    private val spinner: ProgressBar = findViewWithError(R.id.loading_spinner)
    private val errorView: TextView = findViewWithError(R.id.error_message)
    private val controller: PlayerControlView = findViewWithError(R.id.controller)
    private val titleView: TextView = findViewWithError(R.id.title)
    private val captionButton: ImageButton = findViewWithError(R.id.closed_caption)
    /**
     * The listener is read at tap time, so it can be set after construction; taps before that do
     * nothing.
     */
    private val shareButton: ImageButton = controlButton(R.id.share, OnControlClick.Control.SHARE)
    private val exitButton: ImageButton = controlButton(R.id.exit_fullscreen, OnControlClick.Control.EXIT)
    private val previousButton: ImageButton = controlButton(R.id.previous, OnControlClick.Control.PREVIOUS)
    private val nextButton: ImageButton = controlButton(R.id.next, OnControlClick.Control.NEXT)
    private val seekRow: View = findViewWithError(R.id.seek_row)
    private val seekBar: SeekBar = findViewWithError(R.id.seek_bar)
    private val positionView: TextView = findViewWithError(R.id.position)
    private val durationView: TextView = findViewWithError(R.id.duration)

    private val updateProgressAction = Runnable { updateProgress() }

    private val playerListener = object : Player.DefaultEventListener() {
        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            // New media may bring or drop caption tracks, so the caption renderer is looked up
            // again.
            findCaptionRenderer()
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            spinner.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            // Reaching the ready state clears a message left by an earlier error.
            if (playbackState == Player.STATE_READY) errorView.visibility = View.GONE
            // Paused or ended, the controls stay up so the user can go on.
            if (!playWhenReady || playbackState == Player.STATE_ENDED) showController()
            updateProgress()
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            spinner.visibility = View.GONE
            errorView.visibility = View.VISIBLE
            showController()
        }
    }

    init {
        surface.setOnClickListener {
            // Tapping the video shows or hides the controls; showing them also restarts the
            // progress refresh.
            if (controller.visibility == View.VISIBLE) controller.hide() else showController()
        }
        captionButton.setOnClickListener { toggleCaptions() }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags update the label here; updateProgress sets its own label when it
                // moves the bar.
                if (fromUser) positionView.text = Util.getStringForTime(formatBuilder, formatter, progress.toLong())
            }

            override fun onStartTrackingTouch(bar: SeekBar) {
                seeking = true
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
                seeking = false
                // The seek happens once, on release. Progress is in milliseconds because
                // updateProgress sets the bar's max to the duration.
                player?.seekTo(bar.progress.toLong())
                updateProgress()
            }
        })
        // Captions stay hidden until a caption track is found, and the controls until a tap, pause
        // or error shows them.
        captionButton.visibility = View.GONE
        controller.hide()
    }

    /**
     * Finds a button and sends its taps to the host's listener as the given control.
     */
    private fun controlButton(id: Int, control: OnControlClick.Control): ImageButton =
            findViewWithError<ImageButton>(id).also { button ->
                button.setOnClickListener { controlClickListener?.onControlClick(control) }
            }

    fun setControlClickListener(listener: OnControlClick?) {
        controlClickListener = listener
    }

    fun setExitDrawable(drawable: Drawable) {
        exitButton.setImageDrawable(drawable)
    }

    fun setShareShowing(showing: Boolean) {
        shareButton.visibility = if (showing) View.VISIBLE else View.GONE
    }

    fun setSeekShowing(showing: Boolean) {
        seekRow.visibility = if (showing) View.VISIBLE else View.GONE
    }

    /**
     * For a single video: previous and next are taken away for good.
     */
    fun removeSkip() {
        previousButton.visibility = View.GONE
        nextButton.visibility = View.GONE
    }

    /**
     * A skip button that can't be used is dimmed and does nothing.
     */
    fun setSkipEnabled(previous: Boolean, next: Boolean) {
        previousButton.isEnabled = previous
        // Disabled buttons are drawn at 40% opacity.
        previousButton.alpha = if (previous) 1f else 0.4f
        nextButton.isEnabled = next
        nextButton.alpha = if (next) 1f else 0.4f
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    /**
     * Shows the player's video and captions here. The track selector is the one the player was
     * built with; captions are offered when it finds a caption track.
     */
    fun setPlayer(player: SimpleExoPlayer, trackSelector: DefaultTrackSelector) {
        // A previous player is detached but not released, because the host owns it.
        if (this.player != null) removePlayer(false)
        this.player = player
        this.trackSelector = trackSelector
        player.setVideoTextureView(surface)
        player.addTextOutput(subtitleView)
        player.addListener(playerListener)
        controller.player = player
        // The controller gets the current dispatcher, which may have been set before any player
        // was.
        controller.setControlDispatcher(controlDispatcher)
        // The player may already hold prepared media, so the caption state is checked now instead
        // of waiting for a track change.
        findCaptionRenderer()
    }

    /**
     * Plays and pauses through the dispatcher from now on; null plays and pauses directly.
     */
    fun setControlDispatcher(dispatcher: AudioFocusDispatcher?) {
        controlDispatcher = dispatcher
        controller.setControlDispatcher(dispatcher)
    }

    /**
     * Loads the media from its start; it plays at once when playWhenReady is true.
     */
    fun prepare(mediaSource: MediaSource, playWhenReady: Boolean) {
        // Without a player the call is ignored.
        val player = player ?: return
        errorView.visibility = View.GONE
        // Clears captions left over from the previous media.
        subtitleView.setCues(null)
        player.prepare(mediaSource)
        setPlayWhenReady(player, playWhenReady)
    }

    fun pause() {
        player?.let { setPlayWhenReady(it, false) }
    }

    private fun setPlayWhenReady(player: SimpleExoPlayer, playWhenReady: Boolean) {
        val dispatcher = controlDispatcher
        // With a dispatcher, a denied audio focus leaves playWhenReady unchanged, and that result
        // isn't checked here.
        if (dispatcher == null) player.playWhenReady = playWhenReady
        else dispatcher.dispatchSetPlayWhenReady(player, playWhenReady)
    }

    /**
     * Lets go of the player, releasing it when release is true.
     */
    fun removePlayer(release: Boolean) {
        val player = player ?: return
        // The progress loop is stopped and the listeners are removed before any release, so no
        // callback reaches the view or a released player.
        removeCallbacks(updateProgressAction)
        player.removeListener(playerListener)
        player.removeTextOutput(subtitleView)
        player.clearVideoTextureView(surface)
        controller.player = null
        subtitleView.setCues(null)
        if (release) player.release()
        this.player = null
        trackSelector = null
        // Caption state is reset, so the next player starts with captions off and the button
        // hidden until a track is found.
        captionRenderer = -1
        captionsOn = false
        captionButton.visibility = View.GONE
    }

    /**
     * The view is done with: the player goes (released when release is true) and the host is no
     * longer called.
     */
    fun destroy(release: Boolean) {
        removePlayer(release)
        // Clearing the listener and dispatcher drops this view's references to the host and its
        // focus handling.
        controlClickListener = null
        controlDispatcher = null
        controller.setControlDispatcher(null)
    }

    fun setTimeoutMs(timeoutMs: Int) {
        // How long the controls stay up without interaction before they hide themselves.
        controller.showTimeoutMs = timeoutMs
    }

    fun showController() {
        controller.show()
        updateProgress()
    }

    private fun updateProgress() {
        // The pending step is removed first, so only one loop runs even though many paths call
        // this method.
        removeCallbacks(updateProgressAction)
        val player = player ?: return
        // The loop ends while the controls are hidden; showController restarts it.
        if (controller.visibility != View.VISIBLE) return
        val duration = player.duration
        // An unknown duration, such as before the media is prepared, leaves the duration blank and
        // the seek bar disabled.
        if (duration == C.TIME_UNSET) {
            durationView.text = ""
            seekBar.isEnabled = false
        } else {
            durationView.text = Util.getStringForTime(formatBuilder, formatter, duration)
            seekBar.isEnabled = true
            // Seek bar units are milliseconds: a 90000 ms video gets a max of 90000 and the label
            // 1:30.
            seekBar.max = duration.toInt()
        }
        if (!seeking) {
            positionView.text = Util.getStringForTime(formatBuilder, formatter, player.currentPosition)
            seekBar.progress = player.currentPosition.toInt()
        }
        postDelayed(updateProgressAction, 1000)
    }

    /**
     * The first renderer that plays caption tracks and has some for this media; without one the
     * caption button is hidden.
     */
    private fun findCaptionRenderer() {
        val player = player ?: return
        val info = trackSelector?.currentMappedTrackInfo
        // Example: with renderers of types video, audio and text at indexes 0, 1 and 2, and one
        // track group on the text renderer, this gives 2. With no mapped track info yet, or no
        // text renderer that has groups, it gives -1.
        captionRenderer = info?.let {
            (0 until it.length).firstOrNull { renderer ->
                player.getRendererType(renderer) == C.TRACK_TYPE_TEXT && it.getTrackGroups(renderer).length > 0
            }
        } ?: -1
        captionButton.visibility = if (captionRenderer >= 0) View.VISIBLE else View.GONE
        // Losing the caption renderer also turns captions off, so the icon below goes grey.
        if (captionRenderer < 0) captionsOn = false
        captionButton.setImageResource(if (captionsOn) R.drawable.ic_closed_caption_white else R.drawable.ic_closed_caption_grey)
    }

    private fun toggleCaptions() {
        val selector = trackSelector ?: return
        val info = selector.currentMappedTrackInfo ?: return
        if (captionRenderer < 0) return
        // Every override on the selector is cleared first, so turning captions off takes only this
        // clear.
        selector.clearSelectionOverrides()
        captionsOn = !captionsOn
        if (captionsOn) {
            // Selects track 0 of group 0 on the caption renderer with a fixed selection.
            selector.setSelectionOverride(captionRenderer, info.getTrackGroups(captionRenderer),
                    MappingTrackSelector.SelectionOverride(FixedTrackSelection.Factory(), 0, 0))
        } else {
            // Removes any caption still on screen.
            subtitleView.setCues(null)
        }
        captionButton.setImageResource(if (captionsOn) R.drawable.ic_closed_caption_white else R.drawable.ic_closed_caption_grey)
    }
}
