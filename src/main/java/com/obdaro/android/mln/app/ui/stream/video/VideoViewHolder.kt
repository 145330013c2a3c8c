/*
 * Binds one video item in a RecyclerView stream: it shows a still image, title, expandable text,
 * publish time and a share button, and it drives playback through a PlayerContainer that the
 * holder borrows and later gives back. setData prepares the views and builds the MediaSource.
 * setPlayer then attaches a container's player to the TextureView, SubtitleView and
 * PlayerControlView, and either plays at once (autoplay) or waits for a tap on the still image.
 * pauseMedia saves the caption state and playback position into the presenter, and removePlayer
 * undoes every attachment, so detach calls them in that order. The playerContainer and mediaSource
 * fields decide whether the holder shows video or the error view.
 */
package com.obdaro.android.mln.app.ui.stream.video

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.support.transition.TransitionManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.util.DateUtils
import com.obdaro.android.mln.app.ui.stream.video.VideoPresenter.VideoView
import com.obdaro.android.mln.app.ui.stream.video.interfaces.Playable
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.video.ExoUtils
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.Shareable
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.squareup.picasso.Picasso
import pl.droidsonroids.gif.GifImageView
import timber.log.Timber
import java.util.Formatter
import java.util.Locale

class VideoViewHolder(view: View) : PresentableViewHolder<VideoView, VideoPresenter>(view), VideoView, Playable {

    /**
     * Reports the still image's size, which setData sets to the same layout params as the video
     * frame.
     */
    val videoHeight: Int
        get() = stillView.height

    val videoWidth: Int
        get() = stillView.width

    /**
     * Null whenever no player is attached, which is before setPlayer succeeds and after
     * removePlayer; every use goes through a safe call for that reason.
     */
    private var playerContainer: PlayerContainer? = null
    /**
     * Built in setData and cleared in detach; while it is null, setPlayer and playMedia show the
     * error view instead of playing.
     */
    private var mediaSource: MediaSource? = null
    /**
     * Tracks whether the description is expanded, so contentExpander knows which way to toggle and
     * detach knows it must collapse it.
     */
    private var contentExpanded: Boolean = false

    private val overlay: View = itemView.findViewWithError(R.id.overlay)

    private val videoFrame = itemView.findViewWithError<AspectRatioFrameLayout>(R.id.video_frame)

    private val textureView = videoFrame.findViewWithError<TextureView>(R.id.video_surface)

    private val subtitleView = videoFrame.findViewWithError<SubtitleView>(R.id.subtitle_view)

    private val shutter = videoFrame.findViewWithError<View>(R.id.shutter)

    private val errorGifView = itemView.findViewWithError<GifImageView>(R.id.error_gif_surface)

    private val errorSadFace = itemView.findViewWithError<TextView>(R.id.error_sad_face)

    private val errorMessageView = itemView.findViewWithError<TextView>(R.id.error_message)

    private val controller: PlayerControlView = itemView.findViewWithError(R.id.controller)

    private val durationView = controller.findViewWithError<TextView>(R.id.duration)

    private val ccButton = controller.findViewWithError<ImageButton>(R.id.closed_caption)

    // Next and previous are not used for a single video cell
    private val nextButton = controller.findViewWithError<ImageButton>(R.id.next)
            .also { it.visibility = View.GONE }

    private val prevButton = controller.findViewWithError<ImageButton>(R.id.previous)
            .also { it.visibility = View.GONE }

    /**
     * A tap writes the switch state to the hosting PlayerActivity; any other host makes the tap
     * throw IllegalStateException.
     */
    private val autoPlaySwitch = controller.findViewWithError<SwitchCompat>(R.id.auto_play_switch)
            .also {
                it.setOnClickListener { view ->
                    val activity = context as? PlayerActivity
                            ?: throw IllegalStateException("${context.javaClass.simpleName} is not playerActivity. Shame.")
                    activity.autoPlay = (view as SwitchCompat).isChecked
                }
            }

    /**
     * The spinner's drawable is tinted with the app theme's filter once, when the holder is
     * created.
     */
    private val loadingSpinner = itemView.findViewWithError<ProgressBar>(R.id.loading_spinner)
            .also { it.indeterminateDrawable.setColorFilter(MobileLocalNews.getAppThemeTinter().tintFilter()) }

    private val stillView = itemView.findViewWithError<ImageView>(R.id.still_image)

    private val stillPlayIcon = itemView.findViewWithError<ImageView>(R.id.still_play_icon)

    private val topicNameView = itemView.findViewWithError<TextView>(R.id.subcategory)

    private val titleView = itemView.findViewWithError<TextView>(R.id.title)

    private val contentView = itemView.findViewWithError<TextView>(R.id.content)

    private val showMore = itemView.findViewWithError<TextView>(R.id.show_button)

    private val dateView = itemView.findViewWithError<TextView>(R.id.pub_time)


    private val shareButton = itemView.findViewWithError<ImageButton>(R.id.share)

    /**
     * Exposed read-only and reset to null in detach.
     */
    var title: String? = null
        private set
    private var shareData: Shareable.Share? = null
    override fun getShareData(): Shareable.Share? = shareData

    /**
     * One builder and formatter are reused for every duration update rather than allocated on each
     * tick.
     */
    private val formatBuilder = StringBuilder()
    private val formatter = Formatter(formatBuilder, Locale.getDefault())
    private val playerEventListener = object : Player.DefaultEventListener() {

        // Any playback error switches to the error view first, then logs the cause that matches
        // the error type.
        override fun onPlayerError(error: ExoPlaybackException) {
            showError()
            when (error.type) {
                ExoPlaybackException.TYPE_SOURCE -> Timber.e("TYPE_SOURCE: " + error.sourceException.message)
                ExoPlaybackException.TYPE_RENDERER -> Timber.e("TYPE_RENDERER: " + error.rendererException.message)
                ExoPlaybackException.TYPE_UNEXPECTED -> Timber.e("TYPE_UNEXPECTED: " + error.unexpectedException.message)
            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The spinner shows only while buffering and only if the error view is not already up,
            // so an error never sits under a spinner.
            if (playbackState == Player.STATE_BUFFERING && errorGifView.visibility
                    != View.VISIBLE) {
                showSpinner()
            } else {
                hideSpinner()
            }
            // With the PlayerControlView, a timeout of 0 keeps the controller up until it is
            // hidden, so it stays on screen while paused and fades after 4 seconds during
            // playback.
            if (playWhenReady) {
                controller.showTimeoutMs = 4000
            } else if (!playWhenReady) {
                controller.showTimeoutMs = 0
            }

        }
    }

    private val videoListener = object : VideoListener {
        override fun onRenderedFirstFrame() {
            // The shutter hides the texture until the first frame is drawn; removePlayer makes it
            // visible again.
            shutter.visibility = View.GONE
        }

        override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
            // For example 640x480 with square pixels gives 1.33, which is narrower than 16:9 and
            // keeps the height fixed, while 1920x800 gives 2.4 and keeps the width fixed; a zero
            // height falls back to a ratio of 1.
            val videoAspectRatio = if (height == 0) 1f else width * pixelWidthHeightRatio / height
            // 16:9
            if (1.7777778f > videoAspectRatio) {
                videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
            } else {
                videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            }
            videoFrame.setAspectRatio(videoAspectRatio)
        }
    }

    /**
     * When the holder sits in a RecyclerView, the delayed transition animates the height change;
     * each tap flips between two collapsed lines and unlimited lines and swaps the button label.
     */
    private val contentExpander = View.OnClickListener {
        (itemView.parent as? RecyclerView)?.let {
            TransitionManager.beginDelayedTransition(it)
        }
        if (contentExpanded) {
            contentView.maxLines = 2
            contentView.text = presenter?.content
            showMore.text = context.getString(R.string.show_more)
        } else {
            contentView.maxLines = Integer.MAX_VALUE
            contentView.text = presenter?.content
            showMore.text = context.getString(R.string.show_less)
        }

        contentExpanded = !contentExpanded
    }

    private val updateDurationAction = Runnable { updateDuration() }


    /**
     * Clearing pending callbacks first keeps only one refresh loop alive; the loop ends by itself
     * when there is no player or the controller is not visible.
     */
    private fun updateDuration() {
        durationView.removeCallbacks(updateDurationAction)
        playerContainer?.player?.let { player ->

            if (controller.visibility == View.VISIBLE) {
                val position = player.currentPosition
                // While playing, the next tick is aimed at the next whole second of media time: at
                // position 12300 the delay is 700 ms, but at 12850 it would be 150 ms, under 200,
                // so it becomes 1150 ms. Paused or buffering players refresh every second.
                val delayMs: Long = if (player.playWhenReady && player.playbackState == Player.STATE_READY) {
                    val mediaTimeDelayMs = 1000 - position % 1000
                    if (mediaTimeDelayMs < 200) {
                        mediaTimeDelayMs + 1000
                    } else {
                        mediaTimeDelayMs
                    }
                } else {
                    1000
                }
                durationView.text = remainingTime(player, position)
                durationView.postDelayed(updateDurationAction, delayMs)
            }
        }
    }

    /**
     * Shows time left rather than elapsed, e.g. a duration of 60000 at position 15000 formats
     * 45000 ms.
     */
    private fun remainingTime(player: SimpleExoPlayer, position: Long): String {
        val remainingMs = player.duration - position
        return Util.getStringForTime(formatBuilder, formatter, remainingMs)
    }

    /**
     * Used while no player is attached: the overlay dims the cell and the share button loses its
     * tint.
     */
    private fun greyOutView() {
        overlay.visibility = View.VISIBLE
        shareButton.colorFilter = null
    }

    /**
     * Used while a player is attached: the overlay is removed and the share button is tinted.
     */
    private fun highlightView() {
        overlay.visibility = View.GONE
        shareButton.colorFilter = PorterDuffColorFilter(
                Color.parseColor("#ffFFFFFF"),
                PorterDuff.Mode.SRC_IN
        )
    }

    /**
     * updateDuration only needs starting when the controller was hidden, because once running it
     * reschedules itself.
     */
    private fun showController() {
        val wasShown = controller.isShown
        controller.show()
        if (wasShown) return
        updateDuration()
    }

    fun hideController() {
        controller.hide()
    }

    private fun hideStill() {
        stillView.visibility = View.GONE
        stillPlayIcon.visibility = View.GONE
    }

    /**
     * Hiding the spinner here keeps it from staying over the still image after a pause.
     */
    private fun showStill() {
        stillView.visibility = View.VISIBLE
        stillPlayIcon.visibility = View.VISIBLE
        hideSpinner()
    }

    private fun showSpinner() {
        loadingSpinner.visibility = View.VISIBLE
    }

    private fun hideSpinner() {
        loadingSpinner.visibility = View.GONE
    }

    /**
     * Returns early when the error is already shown, so repeated errors do not reset it. A tap on
     * the error image brings up the controller, and the texture goes INVISIBLE rather than GONE so
     * it keeps its place in the layout.
     */
    private fun showError() {
        if (errorGifView.visibility == View.VISIBLE) return
        errorGifView.setOnClickListener {
            showController()
        }
        errorGifView.setImageResource(R.drawable.video_error_bg)
        errorGifView.visibility = View.VISIBLE
        errorSadFace.visibility = View.VISIBLE
        errorMessageView.visibility = View.VISIBLE

        hideStill()
        hideSpinner()
        textureView.visibility = View.INVISIBLE
    }

    /**
     * Restores the texture and the still image, so after this call the cell looks as it did before
     * playback started.
     */
    private fun hideError() {
        errorGifView.setOnClickListener(null)
        errorMessageView.visibility = View.GONE
        errorSadFace.visibility = View.GONE
        errorGifView.visibility = View.GONE
        textureView.visibility = View.VISIBLE
        showStill()
    }

    /**
     * Writes into the presenter so a later playMedia or setPlayer can resume from here. A position
     * at or past the duration is saved as 0, so a finished video restarts from the start; with no
     * container both values are 0, which also saves 0.
     */
    private fun saveState() {
        presenter?.let {
            it.ccOn = playerContainer?.ccOn ?: false
            val currentPosition = playerContainer?.player?.currentPosition ?: 0
            val playerDuration = playerContainer?.player?.duration ?: 0
            if (currentPosition >= playerDuration) {
                it.position = 0
            } else {
                it.position = playerContainer?.player?.currentPosition ?: 0
            }
        }
    }

    private fun whiteCC() {
        ccButton.setImageResource(R.drawable.ic_closed_caption_white)
    }

    private fun greyCC() {
        ccButton.setImageResource(R.drawable.ic_closed_caption_grey)
    }

    /**
     * The button is hidden when the container reports no captions; otherwise it shows, and a
     * click toggles captions and updates the icon.
     */
    private fun configureCCButton() {
        if (playerContainer?.ccIndex == Players.CC_UNAVAILABLE) {
            ccButton.visibility = View.GONE
        } else {
            ccButton.visibility = View.VISIBLE
            if (playerContainer?.ccOn == true) {
                whiteCC()
            }
            ccButton.setOnClickListener {
                playerContainer?.toggleCC()
                if (playerContainer?.ccOn == true) {
                    whiteCC()
                } else {
                    greyCC()
                }
            }
        }
    }

    /**
     * Captions are cleared when they are off so cues from earlier playback do not stay on screen.
     */
    private fun validateCC() {
        if (playerContainer?.ccOn == true) {
            whiteCC()
        } else {
            greyCC()
            subtitleView.setCues(null)
        }
    }

    /**
     * The text is cleared first so a null publish time does not leave the previous item's time
     * showing.
     */
    private fun setPubTime(pubTime: Long?) {
        dateView.text = null
        pubTime?.let {
            dateView.text = DateUtils.formatElapsedTime(context.resources, it)
        }
    }

    fun setAutoPlay(autoPlay: Boolean) {
        autoPlaySwitch.isChecked = autoPlay
    }

    /**
     * Called with a container to adopt. If there is no media source, or the container has already
     * failed, the holder shows the error view and returns without keeping the container.
     */
    override fun setPlayer(playerContainer: PlayerContainer, autoPlay: Boolean, withAudio: Boolean) {
        highlightView()
        autoPlaySwitch.isChecked = autoPlay
        playerContainer.viewHolderAttached()
        if (mediaSource == null || playerContainer.errored) {
            hideController()
            showError()
            hideStill()
            highlightView()
            return
        } else {
            // The event and video listeners are added here and removed in removePlayer; the
            // controller and container are linked both ways.
            playerContainer.addListener(playerEventListener)
            playerContainer.player.addVideoListener(videoListener)
            this.playerContainer = playerContainer
            this.playerContainer?.player?.setVideoTextureView(textureView)
            this.playerContainer?.player?.addTextOutput(subtitleView)
            controller.player = this.playerContainer?.player
            this.playerContainer?.controller = controller
        }
        // Audio is on at once unless the video autoplays muted; in that case the first tap on the
        // video turns audio on and shows the controls.
        if (withAudio || !autoPlay) {
            playerContainer.enableAudio()
        }
        if (autoPlay) {
            if (!withAudio) {
                textureView.setOnClickListener {
                    this.playerContainer?.enableAudio()
                    configureCCButton()
                    showController()
                }
            } else {
                textureView.setOnClickListener {
                    configureCCButton()
                    showController()
                }
            }
            playMedia()
        } else {
            stillView.setOnClickListener {
                playMedia()
            }
            textureView.setOnClickListener {
                this.playerContainer?.enableAudio()
                configureCCButton()
                showController()
            }
        }
    }

    override fun playMedia() {
        // Returns early when a player is already playing, so the view event is recorded once per
        // start rather than once per tap.
        if (playerContainer != null && playerContainer?.player?.playWhenReady == true) return
        presenter?.recordVideoView()
        hideController()
        if (mediaSource != null && !(playerContainer?.errored
                        ?: false)) {
            playerContainer?.player?.prepare(mediaSource, false, true)
            val seek = presenter?.position
            // Seeks to whichever is larger, the container's position or the presenter's saved one:
            // container 5000 with a saved 3000 seeks to 5000, while container 0 with a saved 3000
            // seeks to 3000.
            if ((playerContainer?.currentPosition ?: 0) >= seek ?: 0) {
                playerContainer?.player?.seekTo(playerContainer?.currentPosition ?: 0)
            } else {
                playerContainer?.player?.seekTo(seek ?: 0)
            }
            if (playerContainer?.ccOn == true) {
                whiteCC()
            } else {
                subtitleView.setCues(null)
                greyCC()
            }
            // The still image is hidden only after playback has been requested, so it covers the
            // texture until then.
            playerContainer?.player?.playWhenReady = true
            hideStill()
        } else {
            showError()
            hideSpinner()
        }

    }

    /**
     * With no source the call only hides the controller. A different container goes through the
     * full setPlayer path with the activity's autoplay setting and audio on; the same container
     * only gets the surface and captions attached again.
     */
    override fun resumeMedia(playerContainer: PlayerContainer) {
        if (mediaSource == null) {
            hideController()
            return
        }

        if (playerContainer != this.playerContainer) {
            if (context is PlayerActivity) {
                val activity = context as PlayerActivity
                setPlayer(playerContainer, activity.autoPlay, true)
            } else {
                Timber.e("viewholder context is not player activity: " + context.javaClass.simpleName)
            }
            return
        }
        this.playerContainer = playerContainer
        this.playerContainer?.player?.setVideoTextureView(textureView)
        this.playerContainer?.player?.addTextOutput(subtitleView)
        validateCC()
        // A paused player gets its controls shown so the user can resume.
        if (this.playerContainer?.player?.playWhenReady == false) {
            showController()
        }
        hideStill()
        hideSpinner()
        highlightView()
    }

    override fun pauseMedia() {
        playerContainer?.player?.playWhenReady = false
        showStill()
        saveState()
    }

    /**
     * Undoes setPlayer and hands the container back to a clean state: error flag cleared, position
     * reset to 0, surface, captions and controller detached. Listeners are removed before the
     * player is stopped so the holder stops reacting to its events.
     */
    override fun removePlayer() {
        shutter.visibility = View.VISIBLE
        greyOutView()
        if (errorGifView.visibility == View.VISIBLE) {
            hideError()
        }
        playerContainer?.errored = false
        playerContainer?.viewHolderDetached()
        playerContainer?.player?.removeVideoListener(videoListener)
        playerContainer?.removeListener(playerEventListener)
        playerContainer?.player?.playWhenReady = false
        playerContainer?.player?.stop()
        playerContainer?.currentPosition = 0
        playerContainer?.player?.clearVideoSurface()
        playerContainer?.player?.removeTextOutput(subtitleView)
        playerContainer?.controller = null
        playerContainer = null

        // The holder's own controller and caption button drop their links to the player after the
        // container is released.
        controller.player = null
        ccButton.setOnClickListener(null)
        hideController()
        showStill()
    }

    /**
     * Records the view event through the session that already exists for this context.
     */
    override fun onRecordVideoView(cat: Category?, subcat: Subcategory?, title: String?, link: String?) {
        with(MLNSession.getExistingInstance(context)) {
            recordEvent(eventFactory.createVideoViewEvent(cat, subcat, title, link))
        }
    }

    /**
     * The share intent is started from the title view's context.
     */
    override fun share(data: Shareable.Share) {
        val context = titleView.context
        val shareIntent = MlnUriIntents.shareIntent(context, data)
        context.startActivity(shareIntent)
    }

    /**
     * The frame is sized to 16:9 across the screen's width in portrait and across its height
     * otherwise: a width of 1080 gives a height of floor(607.5) = 607. If the context is not an
     * AppCompatActivity, the metrics stay at zero and so do both sizes.
     */
    override fun setData(data: VideoData) {
        hideController()
        val displayMetrics = DisplayMetrics()
        if (context is AppCompatActivity) {
            val activity = context as AppCompatActivity
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        }
        val orientation = context.resources.configuration.orientation
        val width = if (orientation == Configuration.ORIENTATION_PORTRAIT) displayMetrics.widthPixels else displayMetrics.heightPixels
        val height = Math.floor((width / 1.7777778f).toDouble()).toInt()
        videoFrame.setAspectRatio(1.7777778f)

        val layoutParams = videoFrame.layoutParams
        layoutParams.height = height
        layoutParams.width = width
        videoFrame.layoutParams = layoutParams
        // The still image gets the same layout params, so its size matches the frame; videoWidth
        // and videoHeight rely on this.
        videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
        stillView.layoutParams = layoutParams
        // A blank still URL loads a fixed placeholder image instead.
        if (data.stillUrl.isNullOrBlank()) {
            Picasso.get().load(Uri.parse("http://static.example/no_video.jpg")).into(stillView)
        } else {
            Picasso.get().load(Uri.parse(data.stillUrl)).into(stillView)
        }
        title = data.title
        titleView.bindOrHide(title) {
            text = title
        }
        if (data.content.isNullOrBlank()) {
            contentView.visibility = View.GONE
        } else {
            contentView.visibility = View.VISIBLE
            contentView.text = data.content
        }
        setPubTime(data.pubTime)
        // The share click reads the field at click time; detach clears both the listener and the
        // field.
        if (data.shareData == null) {
            shareButton.visibility = View.GONE
        } else {
            shareButton.visibility = View.VISIBLE
            shareData = data.shareData
            shareButton.setOnClickListener { _ ->
                share(shareData!!)
            }
        }
        subtitleView.setUserDefaultStyle()
        subtitleView.setUserDefaultTextSize()
        contentView.setOnClickListener(contentExpander)
        showMore.setOnClickListener(contentExpander)
        // The cell starts dimmed until setPlayer highlights it.
        greyOutView()
        // The source is built from the video URL and extension; with a blank URL it stays null,
        // which sends later playback calls to the error view.
        mediaSource = if (mediaSource == null && !data.videoUrl.isNullOrBlank()) {
            ExoUtils.buildMediaSource(context, data.videoUrl!!, data.videoExtension)
        } else {
            null
        }
    }

    /**
     * Pauses and saves state, then removes any error view, which brings back the still image.
     */
    override fun stop() {
        pauseMedia()
        hideError()
    }

    /**
     * The order matters here. Expanded text is collapsed through its own click handler before that
     * handler is removed, so the next item bound to this holder starts collapsed. pauseMedia runs
     * before removePlayer so the position is saved while the container is still attached.
     */
    override fun detach() {
        shareButton.setOnClickListener(null)
        shareData = null
        stillView.setOnClickListener(null)
        if (contentExpanded) {
            contentView.callOnClick()
        }
        contentView.setOnClickListener(null)
        showMore.setOnClickListener(null)
        pauseMedia()
        removePlayer()
        mediaSource = null
        title = null

    }

    companion object {
        @JvmStatic
        val FACTORY: ViewHolderFactory<VideoViewHolder> = object : ViewHolderFactory<VideoViewHolder> {
            override val viewHolderType: Class<VideoViewHolder> get() = VideoViewHolder::class.java
            override fun createViewHolder(parent: ViewGroup): VideoViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_video_cell, parent, false)
                return VideoViewHolder(view)
            }
        }
    }

}
