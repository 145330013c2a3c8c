/*
 * Runs a full-screen video playlist. onCreate restores the presenter's saved state and loads the
 * articles of the target uri's subcategory. onStart builds a fresh player, gives it to the
 * VideoPlayerView and attaches the presenter; onStop detaches the presenter and releases that
 * player. The presenter is attached as the View these methods implement, and the player's state
 * changes and the view's control taps are passed back to it.
 */
package com.obdaro.android.mln.video

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.ExpirableActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.video.FullscreenVideoViewerPresenter.Video
import com.obdaro.android.mln.video.VideoPlayerView.OnControlClick.Control
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnUris
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber
import java.io.Serializable

/**
 * Plays the videos of a subcategory's articles over the whole screen, one after the other, from
 * the article the uri names. At the end of a video a countdown leads to the next one.
 */
class FullscreenVideoViewerActivity : ExpirableActivity(), FullscreenVideoViewerPresenter.View,
        VideoPlayerView.OnControlClick {

    private lateinit var presenter: FullscreenVideoViewerPresenter
    private lateinit var playerView: VideoPlayerView
    private lateinit var countdownView: TextView
    private var player: SimpleExoPlayer? = null
    private var contentSubscription: Subscription? = null
    /**
     * Seconds left before the next video; each countDown step lowers it by one.
     */
    private var countdown = 0

    private val countdownAction = Runnable { countDown() }

    private val playerListener = object : Player.DefaultEventListener() {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The presenter sees a video as playing only while play is requested and the video
            // hasn't ended; reaching the end is also reported to it.
            presenter.isPlaying = playWhenReady && playbackState != Player.STATE_ENDED
            if (playbackState == Player.STATE_ENDED) presenter.endVideo()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base class may have sent the app to its loader, which starts this screen again.
        if (isFinishing || isExpiring()) return
        setContentView(R.layout.activity_fullscreen_video_viewer)
        // Restores whether an ad was shown and which video was current after a recreation; on
        // first launch these are false and null.
        presenter = FullscreenVideoViewerPresenter(
                savedInstanceState?.getBoolean(KEY_HAS_SHOWN_AD) ?: false,
                savedInstanceState?.getSerializable(KEY_VIDEO) as? Video)
        countdownView = window.decorView.findViewWithError(R.id.next_countdown)
        playerView = window.decorView.findViewWithError<VideoPlayerView>(R.id.video_player).apply {
            setControlClickListener(this@FullscreenVideoViewerActivity)
            ContextCompat.getDrawable(context, R.drawable.ic_fullscreen_exit_white)?.let { setExitDrawable(it) }
        }
        loadContent(intent.getSerializableExtra(EXTRA_TARGET_URI) as MlnUri)
    }

    /**
     * The articles of the uri's subcategory, in stream order; without such a subcategory, or when
     * they can't be had, the viewer closes.
     */
    private fun loadContent(uri: MlnUri) {
        val retriever = MobileLocalNews.getContentRetriever()
        val articleFilter = uri.articleFilter
        // Only the first subcategory is used, and an empty one ends the stream with an error,
        // which closes the viewer. Each subcategory's content is fetched in turn, and the articles
        // are sorted in their natural order before the main thread hands them to the presenter.
        contentSubscription = Observable.from(MlnUris.getSubcategory(retriever, uri))
                .first()
                .concatMap { retriever.getContent(it) }
                .toSortedList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ articles ->
                    presenter.setContent(articles, articleFilter?.let { filter -> { filter.call(this) } })
                }, { error ->
                    Timber.e(error, "No videos for %s", uri.asStringUrl())
                    endView()
                })
    }

    override fun onStart() {
        super.onStart()
        // A finishing screen gets no player, so player stays null, which onStop checks.
        if (isFinishing) return
        // Each start builds a new player, because onStop releases the old one.
        val (player, trackSelector) = ExoUtils.buildPlayer(this)
        player.addListener(playerListener)
        playerView.setPlayer(player, trackSelector)
        this.player = player
        presenter.attach(this)
    }

    override fun onStop() {
        super.onStop()
        // Null when onStart skipped its setup, so there is nothing to detach or release.
        if (player == null) return
        presenter.detach()
        // Releases the player as well as detaching it from the view.
        playerView.removePlayer(true)
        player = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Keeps a content load that is still running from reaching the presenter after the screen
        // is gone.
        contentSubscription?.unsubscribe()
        // onCreate may have returned before the view was found.
        if (::playerView.isInitialized) playerView.destroy(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing to save when onCreate returned early.
        if (!::presenter.isInitialized) return
        outState.putBoolean(KEY_HAS_SHOWN_AD, presenter.hasShownAd)
        outState.putSerializable(KEY_VIDEO, presenter.currentVideo)
    }

    override fun onControlClick(control: Control) {
        when (control) {
            Control.EXIT -> finish()
            Control.SHARE -> presenter.shareVideo()
            Control.PREVIOUS -> presenter.previous()
            Control.NEXT -> presenter.next()
        }
    }

    override fun endView() {
        finish()
    }

    /**
     * The video plays from its start. The app has no video ads to play before it, so withAds
     * changes nothing.
     */
    override fun loadVideo(video: Video, withAds: Boolean, hasNext: Boolean, hasPrevious: Boolean) {
        playerView.setTitle(video.title)
        playerView.setShareShowing(video.shareable != null)
        playerView.setSkipEnabled(hasPrevious, hasNext)
        // With a null extension, ExoUtils reads it from the URL path, so an .m3u8 address plays as
        // HLS.
        playerView.prepare(ExoUtils.buildMediaSource(this, video.url, null), true)
    }

    override fun unloadVideo() {
        // Does nothing between onStop and the next onStart, when there is no player.
        player?.stop()
    }

    override fun share(shareData: Shareable.Share) {
        startActivity(MlnUriIntents.shareIntent(this, shareData))
    }

    /**
     * The screen stays on while a video is loaded.
     */
    override fun enablePlayingLocks(enable: Boolean) {
        if (enable) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Counts down from 3 to the next video, a second a step; at the last video it only says that
     * the playlist ended.
     */
    override fun showCountdown(hasNext: Boolean) {
        // Cancels a countdown that is already running, so repeated calls don't start two chains of
        // steps.
        countdownView.removeCallbacks(countdownAction)
        countdownView.visibility = View.VISIBLE
        if (hasNext) {
            countdown = COUNTDOWN_SECONDS
            countDown()
        } else {
            countdownView.setText(R.string.end_of_playlist)
        }
    }

    private fun countDown() {
        // Example with 3: the message shows 3 at once, 2 after one second and 1 after two. After
        // three seconds the count is 0 and the presenter moves to the next video.
        if (countdown == 0) {
            presenter.next()
            return
        }
        countdownView.text = getString(R.string.next_video_msg) + " " + countdown + getString(R.string.ellipses)
        countdown--
        countdownView.postDelayed(countdownAction, 1000)
    }

    override fun hideCountdown() {
        // Removing the pending step keeps a hidden countdown from still moving on to the next
        // video.
        countdownView.removeCallbacks(countdownAction)
        countdownView.visibility = View.GONE
    }

    companion object {
        private const val TAG = "FullscreenVideoViewerActivity"
        private const val EXTRA_TARGET_URI = "$TAG.EXTRA_TARGET_URI"
        /**
         * Keys for the state saved in onSaveInstanceState and read back in onCreate.
         */
        private const val KEY_HAS_SHOWN_AD = "$TAG.HAS_SHOWN_AD"
        private const val KEY_VIDEO = "$TAG.VIDEO"
        private const val COUNTDOWN_SECONDS = 3

        /**
         * The uri travels as a Serializable extra and is read back with getSerializableExtra in
         * onCreate.
         */
        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri): Intent =
                Intent(context, FullscreenVideoViewerActivity::class.java)
                        .putExtra(EXTRA_TARGET_URI, uri as Serializable)
    }
}
