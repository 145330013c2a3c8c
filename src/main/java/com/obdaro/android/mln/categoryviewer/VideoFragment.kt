/*
 * Plays one video for a subcategory and switches it between inline and fullscreen display.
 * onCreateView configures the VideoPlayerView with only an exit control and the subcategory title.
 * onStart builds a new ExoPlayer from the URL argument and attaches it, and onStop detaches and
 * drops it, so a player exists only while the fragment is started. Fullscreen changes come from
 * the exit control, from rotation in onConfigurationChanged and from becoming visible while in
 * landscape. All of them go through setFullscreen, which asks FullscreenManagerService, keyed by
 * subcategoryId, to pin the view and set UI flags.
 */
package com.obdaro.android.mln.categoryviewer

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.categoryviewer.FullscreenManagerService.Client
import com.obdaro.android.mln.video.AudioFocusDispatcher
import com.obdaro.android.mln.video.ExoUtils
import com.obdaro.android.mln.video.VideoPlayerView
import com.obdaro.android.mln.video.VideoPlayerView.OnControlClick
import com.obdaro.android.mln.video.VideoPlayerView.OnControlClick.Control
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnNavUri
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnUris
import com.google.android.exoplayer2.SimpleExoPlayer
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError
import timber.log.Timber

class VideoFragment : SubcategoryBaseFragment(), OnControlClick, Client {

    private var playerView: VideoPlayerView? = null
    private var player: SimpleExoPlayer? = null
    private var audioControlDispatcher: AudioFocusDispatcher? = null

    override fun getSubcatType(): SubcategoryType {
        return SubcategoryType.VIDEO
    }

    override fun isRotationAllowed(): Boolean = true

    /**
     * Throws instead of returning null when the service cannot be found, so a null manager in
     * callers can only come from a null context.
     */
    private fun Context.getFullscreenManager(): FullscreenManagerService {
        return FullscreenManagerService.Util.getService(this)
                ?: throw IllegalStateException("Unable to access FullscreenManagerService")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        return inflater.inflate(R.layout.video_fragment, container, false).apply {
            (findViewWithError<VideoPlayerView>(R.id.video_player)).apply {
                // The view starts in the inline state with the enter-fullscreen icon, and
                // setFullscreen swaps it later.
                setExitDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fullscreen_white)!!)
                setControlClickListener(this@VideoFragment)
                // Share, seek and skip are turned off because onControlClick accepts only EXIT and
                // throws on any other control.
                setShareShowing(false)
                setSeekShowing(false)
                removeSkip()
                // first() throws if the lookup returns no subcategory for these ids.
                setTitle(MlnUris.getSubcategory(MobileLocalNews.getContentRetriever(), MlnNavUri(categoryId, subcategoryId)).first().name)
                // The dispatcher is created once per view and is attached to the player in
                // onStart.
                audioControlDispatcher = AudioFocusDispatcher(context)
                playerView = this
            }
        }
    }

    override fun onDestroyView() {
        playerView?.destroy(true)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // The URL is read before anything else, so a fragment without the URL argument fails here
        // on start.
        val videoUrl = arguments?.getString(URL) ?: throw IllegalStateException("Cannot start video with null video url.")
        playerView?.let { playerView ->
            context?.let { ctx ->
                val (player, mask) = ExoUtils.buildPlayer(ctx)
                playerView.setPlayer(player, mask)
                player.addListener(FullscreenManagerService.Util.getWakeScreenOnPlayListener(ctx, this.subcategoryId))
                playerView.prepare(ExoUtils.buildMediaSource(ctx, videoUrl, null), false)
                this.player = player
                // The dispatcher is attached only after the player is prepared, and onStop clears
                // it before the player is removed.
                playerView.setControlDispatcher(audioControlDispatcher)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        playerView?.let {
            // Teardown runs in reverse of onStart: the view's dispatcher is cleared, then the
            // audio dispatcher, then the player is removed.
            it.setControlDispatcher(null)
            audioControlDispatcher?.clear()
            it.removePlayer(true)
        }
        this.player=null
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Null only when the fragment has no context; if a context exists but the service does
        // not, getFullscreenManager throws.
        val manager: FullscreenManagerService? = context?.getFullscreenManager()
        Timber.i("userVisible = $isVisibleToUser player=${playerView != null} manager=${context?.getFullscreenManager() != null}")
        // A page that becomes hidden pauses playback. A page that becomes visible in landscape
        // goes straight to fullscreen and then shows its controls.
        if (!isVisibleToUser) {
            playerView?.pause()
        } else {
            if (manager != null && manager.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                setFullscreen(manager, true)
            }
            playerView?.setTimeoutMs(0)
            playerView?.showController()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Timber.i("configuration changed  ")
        val manager: FullscreenManagerService = requireContext().getFullscreenManager()
        if (playerView == null) {
            Timber.i("onConfigurationChanged called while playerView was null")
        } else {
            // Acts only when orientation and fullscreen state disagree. Landscape while not
            // fullscreen enters fullscreen, and portrait while fullscreen leaves it. Every other
            // combination changes nothing.
            val landScape: Boolean = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
            if (landScape && !manager.isFullscreen()) {
                setFullscreen(manager, true)
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && manager.isFullscreen()) {
                setFullscreen(manager, false)
            }
        }
    }

    override fun onControlClick(control: Control) {
        val manager: FullscreenManagerService = requireContext().getFullscreenManager()

        // EXIT toggles the state; for example, pressed while fullscreen it calls
        // setFullscreen(manager, false).
        when (control) {
            Control.EXIT -> setFullscreen(manager, !manager.isFullscreen())
            else -> throw IllegalStateException("Video Fragment should disable all control other than exit")
        }
    }

    private fun setFullscreen(manager: FullscreenManagerService, fullscreen: Boolean) {
        val pv: VideoPlayerView = playerView ?: throw IllegalStateException("unable to change fullscreen without a PlayerView")

        val icon: Int = when {
            // Entering fullscreen pins the player view to the window decor and hands rotation over
            // to the sensors.
            fullscreen -> {
                manager.setFullscreenUiFlags(subcategoryId, true)
                manager.pinViewToDecor(subcategoryId, pv)
                manager.useRotationSensors(subcategoryId)
                R.drawable.ic_fullscreen_exit_white
            }
            else -> {
                manager.setFullscreenUiFlags(subcategoryId, false)
                manager.clearPinnedDecorView(subcategoryId)
                // Leaving fullscreen while the device is in landscape forces portrait until the
                // next rotation.
                if (manager.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    manager.forcePortraitTillRotate(subcategoryId)
                }
                R.drawable.ic_fullscreen_white
            }
        }
        // The icon reflects the new state: the exit icon in fullscreen and the enter icon
        // otherwise.
        ContextCompat.getDrawable(pv.context, icon)?.let { pv.setExitDrawable(it) }
    }

    companion object {

        private val TAG = "VideoFragment"

        private val URL = TAG + ".URL"

        @JvmStatic
        fun newInstance(uri: MlnUri, path: String): VideoFragment = VideoFragment().apply {
            // createArguments may return null, in which case a new empty Bundle still carries the
            // URL.
            arguments = (SubcategoryBaseFragment.createArguments(uri) ?: Bundle()).also { bundle ->
                bundle.putString(URL, path)
            }
        }
    }
}
