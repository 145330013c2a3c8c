/*
 * Shows a subcategory's video articles as a vertical RecyclerView stream and moves one shared
 * player into whichever video cell is most visible once scrolling stops. updateRefreshableData
 * keeps only articles with video, sorts them, may put a push-topic subscription cell first, hands
 * the list to the adapter and starts ad injection. A one-shot layout listener then attaches the
 * player to the cell at currIndex. currIndex and currView are the shared state read by scrolling,
 * next/previous, fullscreen and lifecycle code. The player is made lazily or in onResume and
 * destroyed in onPause and onDestroyView. Fullscreen is a FullscreenVideoFragment put on the
 * activity back stack from the menu or on rotation to landscape, and returnToStream pops it.
 */
package com.obdaro.android.mln.app.ui.stream.video.fragments

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Surface
import android.view.View
import android.view.WindowManager

import com.obdaro.ads.config.SlotConfiguration
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdMediator
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.views.stream.AdPlacer
import com.obdaro.android.mln.ads.views.stream.StreamAdInjector
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.app.ui.stream.decorations.DividerDecoration
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicData
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.app.ui.stream.video.PlayerContainer
import com.obdaro.android.mln.app.ui.stream.video.Players
import com.obdaro.android.mln.app.ui.stream.video.VideoData
import com.obdaro.android.mln.app.ui.stream.video.VideoViewHolder
import com.obdaro.android.mln.app.ui.stream.video.activities.VideoStreamActivity
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment
import com.obdaro.android.mln.categoryviewer.FullscreenManagerService
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.mlndata.channels.topics.TopicChannel
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.google.android.exoplayer2.Player
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.streams.util.EmptiableListContainer
import com.ixrotor.android.mln.streams.util.MarginItemDecoration
import com.ixrotor.android.mln.views.utils.AppThemeTinter

import kotlin.properties.Delegates

import rx.Subscription

import timber.log.Timber

class VideoStreamFragment : RefreshableSubcategoryBaseFragment(), FullscreenManagerService.Client {


    /**
     * Returned by isRotationAllowed; it is never changed, so rotation is always allowed.
     */
    private val rotationAllowed = true

    /**
     * Compared directly against configuration.orientation.
     */
    private val PORTRAIT = Configuration.ORIENTATION_PORTRAIT

    private val LANDSCAPE = Configuration.ORIENTATION_LANDSCAPE

    /**
     * Last orientation that onConfigurationChanged acted on. It starts as portrait, and each
     * branch there runs only when the orientation differs from it, so each switch is handled once.
     */
    private var currOrientation = PORTRAIT

    /**
     * The options menu is rebuilt only when the value really changes. onCreateOptionsMenu inflates
     * the fullscreen menu only while this is true.
     */
    private var canFullscreen: Boolean by Delegates.observable(true, { _, old, new ->
        if (old != new) activity?.invalidateOptionsMenu()
    })

    override fun isRotationAllowed() = rotationAllowed

    private lateinit var streamAdapter: StreamDataListAdapter

    /**
     * The start index taken from the uri's article filter is applied on the first data load only;
     * later refreshes keep currIndex.
     */
    private var firstContentLoad = true

    /**
     * Copy of the last setUserVisibleHint value, cleared in onDestroyView. swapPlayers accepts
     * either this or userVisibleHint.
     */
    private var visible = false

    /**
     * Adapter position of the cell meant to hold the player; -1 until the first data load.
     */
    private var currIndex: Int = -1

    /**
     * Null between onPause and the next onResume, unless the playerContainer getter makes one
     * first.
     */
    private var players: Players? = null

    /**
     * The cell that currently holds the player. Title, video size and share data for fullscreen
     * are read from it.
     */
    private var currView: VideoViewHolder? = null

    /**
     * True while onConfigurationChanged runs, so a nested call returns at once.
     */
    private var configuring = false

    /**
     * Set by onSaveInstanceState and onStop and cleared in onResume. While true, returnToStream
     * and onConfigurationChanged do nothing, so no fragment transaction is started after the state
     * is saved.
     */
    private var stopped: Boolean = false

    /**
     * True when a topic subscription cell sits at position 0. On the first load it moves the start
     * index from 0 to 1.
     */
    private var hasSubscription: Boolean = false

    /**
     * Passed to setPlayer when the player moves. It is true after onPageShown and false once the
     * page is hidden.
     */
    private var withAudio = false

    /**
     * Set when the page becomes visible before a context exists; onResume then runs onPageShown.
     */
    private var showPageLater = false

    private lateinit var adMediator: AdMediator<AdResponse.Stream>

    /**
     * Null when the CATEGORY native slot is missing or is not a NativeSlot; then no ads are
     * injected.
     */
    private var adPlacer: AdPlacer? = null

    /**
     * Replaced on each data update and unsubscribed in onDestroyView.
     */
    private var adInjectSubscription: Subscription? = null

    /**
     * Read from the arguments in onCreate. Its articleFilter picks the start video on the first
     * load.
     */
    private lateinit var uri: MlnUri

    override fun getSubcatType(): SubcategoryType =
            subcategory?.subcategoryType ?: SubcategoryType.UNKNOWN

    private fun getFullscreenManager(ctx: Context): FullscreenManagerService? =
            FullscreenManagerService.Util.getService(ctx)

    /**
     * Non-null while a fullscreen fragment is shown. returnToStream resets it, and eventListener,
     * swapPlayers, resumeMedia and resume act on it.
     */
    private var fullscreenFrag: FullscreenVideoFragment? = null

    override fun getLoggingTag(): String = TAG

    /**
     * Sets the decorations, the adapter with subscription, video and ad cells, the scroll listener
     * that picks the playing cell, and the ad mediator and placer used later by
     * updateRefreshableData.
     */
    override fun setupRefreshableView(view: RecyclerView) {

        val res = resources

        val margin = res.getDimension(R.dimen.gallery_stream_vertical_padding)

        val decoration = MarginItemDecoration(MarginItemDecoration.Spec.newSpec(0f),
                MarginItemDecoration.Spec.newSpec(margin))

        view.addItemDecoration(decoration)

        val inset = res.getDimension(R.dimen.gallery_divider_inset).toInt()
        val height = res.getDimension(R.dimen.stream_divider_height).toInt()

        view.addItemDecoration(DividerDecoration(
                ColorDrawable(Color.parseColor("#38FFFFFF")), height, inset))

        // Inside VideoStreamActivity the list gets top padding of video_scroll_padding. The smooth
        // scroller in scrollToPosition adds the same dimension, so a target cell stops below it.
        if (activity is VideoStreamActivity) {
            val topMargin = Math.round(res.getDimension(R.dimen.video_scroll_padding))
            getRefreshableView().setPadding(0, topMargin, 0, 0)
        }

        val exts = StreamExtensionBuilder()
                .subscriptionCell(true)
                .videoCell()
                .streamAds(true)
                .createExtensions()

        val hook = StreamTintHook(MobileLocalNews.getAppThemeTinter().color)

        streamAdapter = StreamDataListAdapter(exts)
        streamAdapter.addHook(hook)

        getRefreshableView().isNestedScrollingEnabled = false

        getRefreshableView().adapter = streamAdapter

        getRefreshableView().layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // Any scroll movement cancels a pending automatic advance on the player container. Only
        // when the scroll comes to rest is a new cell chosen.
        getRefreshableView().addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                players?.getPlayerContainer()?.cancelNext()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {

                super.onScrollStateChanged(recyclerView, newState)

                val ll = refreshableView.layoutManager as LinearLayoutManager

                if (newState != RecyclerView.SCROLL_STATE_IDLE) return

                var maxIndex = -1

                // pick the video cell with the largest visible fraction
                run {
                    // Fully visible items are tried first. If none is fully visible, for example
                    // one cell taller than the screen, firstCompletelyVisible is NO_POSITION and
                    // the partly visible range is used. E.g. fully visible 3..5 gives 3..5; none
                    // gives, say, 4..5.
                    val range = ll
                            .findFirstCompletelyVisibleItemPosition().let { it..ll.findLastCompletelyVisibleItemPosition() }.let {
                        when (it.first) {
                            RecyclerView.NO_POSITION -> it
                                    .first
                                    .let { ll.findFirstVisibleItemPosition()..ll.findLastVisibleItemPosition() }
                            else -> it
                        }
                    }
                    val start = range.first
                    val end = range.last

                    // An empty range leaves maxIndex at -1.
                    if (start > end) return@run
                    var maxPercent = 0f
                    for (i in start..end) {

                        val rect = Rect()
                        val childView = ll
                                .findViewByPosition(i) ?: continue

                        // Subscription and ad cells are skipped, so only a video cell can be
                        // chosen.
                        if (getVH(i) !is VideoViewHolder) continue
                        childView.getGlobalVisibleRect(rect)

                        // Visible share of the cell's height, e.g. 300 px shown of a 600 px cell
                        // gives 0.5. The strict comparison keeps the earlier position on a tie.
                        val percent = rect.height().toFloat() / childView.height

                        if (percent > maxPercent) {
                            maxPercent = percent
                            maxIndex = i
                        }

                        if (i == end) break
                    }
                }

                Timber.e("playable index for ${subcategory!!.name} is $maxIndex")

                if (maxIndex != -1) {
                    val vh = getVH(maxIndex)
                    if (vh is VideoViewHolder) {
                        // Moves the shared player into the chosen cell and makes it current.
                        swapPlayers(maxIndex, vh)
                    } else {

                        if (maxIndex > currIndex) {
                            currIndex = maxIndex

                            scrollToPosition(currIndex + 1)

                        } else {
                            currIndex = maxIndex
                            scrollToPosition(currIndex - 1)
                        }
                    }
                }
            }
        })

        val adModule = MobileLocalNews.getAdModule()

        // The stream mediator is targeted by this subcategory and the detected location. It is
        // used by StreamAdInjector on each data update.
        adMediator = adModule.manager.createStreamMediator(ContextId.CATEGORY,
                AdTargeting.fromSubcategory(subcategory!!, MobileLocalNews.getDetectedLocation()))

        adPlacer =
                (adModule.config.slots[ContextId.CATEGORY to SlotId.NATIVE] as? SlotConfiguration.NativeSlot)?.let {
                    AdPlacer(it.firstPlacement, it.minimumSpacing)
                }
    }

    override fun getRefreshableViewLayoutId(): Int {
       return R.layout.fragment_video_stream
    }

    /**
     * Keeps only non-null articles that have video media, sorts them by Article's own ordering and
     * wraps each as VideoData. The mutable list lets a topic cell be put in front.
     */
    override fun updateRefreshableData(data: List<Article>) {
        val articles = data.asSequence()
                .filterNotNull()
                .filter { article -> article.hasVideoMedia() }
                .sorted()
                .map { article ->
                    VideoData.newInstance(article,subcategory )
                }
                .toMutableList<StreamData>()


        // Articles exist but none has video: an error is shown and fullscreen is turned off. An
        // empty input takes the else branch, so fullscreen stays on with an empty list.
        if (articles.isEmpty() && !data.isEmpty()) {
            canFullscreen = false
            setError(EmptiableListContainer.ErrorType.CONTENT, true)
        } else {
            val pushModule: PushModule = MobileLocalNews.getPushModule()
            val topicManager = pushModule.pushManager.topicManager
            val channelId = subcategory!!.pushInfo?.channelId
            // A topic cell is added only when both app and device support push, the subcategory
            // has a channel id and that channel is tracked. If it is tracked but yields no
            // TopicChannel, hasSubscription keeps its old value.
            if (pushModule.doesAppSupportPush()
                    && pushModule.doesDeviceSupportPush()
                    && channelId != null
                    && topicManager.isTrackingChannel(channelId)) {
                val topic: PushTopicData? =
                        (topicManager.getSubscription(channelId)?.channel as? TopicChannel)
                                ?.let(PushTopicData.Companion::newInstance)

                if (topic != null) {
                    articles.add(0, topic)
                    hasSubscription = true
                }
            } else {
                hasSubscription = false
            }
            canFullscreen = true
        }
        // The listener removes itself once it has attached the player, so it is added again after
        // each new data set.
        getRefreshableView().addOnLayoutChangeListener(layoutChangeListener)

        streamAdapter.setData(articles)
        streamAdapter.notifyDataSetChanged()

        // The previous injection is dropped so that only the injection for the current data feeds
        // ads into the list.
        adInjectSubscription?.unsubscribe()

        adInjectSubscription  = adPlacer?.let {
            StreamAdInjector.inject(adMediator, refreshableView, it)
        }

        // On the first load only, the article chosen by the uri filter is looked up in the raw
        // data. Its position in the displayed list becomes the start index, or 0 if it is missing.
        if (firstContentLoad) {
            firstContentLoad = false
            val filter = uri.articleFilter
            val article: Article? = filter?.let {
                data.firstOrNull(it::call)
            }
            // The index is taken from the filtered, sorted stream that is displayed, subscription
            // cell included.
            currIndex = article?.let {
                articles.indexOfFirst { item -> item.id == article.guid }
                        .takeIf { it >= 0 } ?: 0
            } ?: 0

            // With a subscription cell, index 0 is the topic cell, so the first video at 1 is used
            // without scrolling. Otherwise the list jumps to the index without animation. E.g. the
            // filtered video at sorted position 2 behind a topic cell gives index 3.
            if (currIndex == 0 && hasSubscription) {
                currIndex = 1
            } else {
                getRefreshableView().scrollToPosition(currIndex)
            }
        }
    }

    /**
     * Runs after each layout until the cell at currIndex is bound as a VideoViewHolder. It then
     * stops playback, moves the player there and removes itself. Reading playerContainer here may
     * create the player.
     */
    private var layoutChangeListener: View.OnLayoutChangeListener =
            View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                if (currIndex in 0..streamAdapter.itemCount - 1 && refreshableView!!.childCount > 0) {
                    (getVH(currIndex) as? VideoViewHolder)?.let {
                        playerContainer.player.playWhenReady = false
                        swapPlayers(currIndex, it)
                        removeLayoutChangeListener()
                    }
                }
            }

    /**
     * Backed by the stored preference and false while no activity is attached. Setting it stores
     * the value and passes it to the container and the current cell; it does nothing without a
     * context.
     */
    var autoPlay: Boolean
        get() {
            var autoPlay = false
            if (activity != null) {
                autoPlay = Persistence.getAutoPlay(MobileLocalNews.getSharedPreferences(context))
            }
            return autoPlay
        }
        set(autoPlay) {
            if (context != null) {
                Persistence.setAutoPlay(MobileLocalNews.getSharedPreferences(context),
                        autoPlay)
                playerContainer.autoPlay = autoPlay
                currView?.setAutoPlay(autoPlay)

            }
        }

    /**
     * Leaves fullscreen. It is ignored while hidden, after stop or with no fullscreen manager. It
     * restores the UI flags, forces portrait, pops the top back-stack entry (the fullscreen
     * fragment), clears fullscreenFrag and resumes in the cell. A rotation-launched fragment left
     * while not in portrait first jumps back to currIndex.
     */
    fun returnToStream(fragTag: String) {


        val fsm = context?.let {
            getFullscreenManager(it)
        }
        if (!userVisibleHint || stopped || fsm == null) {
            Timber.d("unable to return to stream: userVisibleHint=" + userVisibleHint + ": stopped=" + stopped)
            return
        }

        setFullscreen(fsm, false)

        if (fragTag == PlayerActivity.FULLSCREEN_TAG &&
                activity?.resources?.configuration?.orientation != PORTRAIT) {
            scrollToPosition(currIndex, false)
        }

        activity?.supportFragmentManager?.popBackStackImmediate()

        fullscreenFrag = null

        resumeMedia(autoPlay)

    }

    /**
     * These values come from the cell that holds the player; with none they are null or 0.
     */
    val shareData: Shareable.Share?
        get() = currView?.getShareData()

    val videoTitle: String?
        get() = currView?.title
    val videoHeight: Int
        get() = currView?.videoHeight ?: 0
    val videoWidth: Int
        get() = currView?.videoWidth ?: 0

    /**
     * Makes the player on first access: it adds a wake-screen listener and eventListener, and
     * enables autoplay only if the page is visible. With no player and no context the final !!
     * throws, so callers need one of them.
     */
    val playerContainer: PlayerContainer
        get() {
            if (players == null && context != null) {
                players = Players(context!!)
                players?.getPlayerContainer()
                        ?.player
                        ?.addListener(FullscreenManagerService.Util
                                .getWakeScreenOnPlayListener(context!!,subcategoryId))
                if (userVisibleHint) {
                    players!!.setAutoPlay(autoPlay)
                } else {

                    players!!.setAutoPlay(false)
                }
                players?.getPlayerContainer()
                        ?.addListener(eventListener)
            }
            return players!!.getPlayerContainer()
        }

    /**
     * When a video ends while playing, no fullscreen fragment is open and autoplay is on, next()
     * scrolls on; the scroll listener then moves the player once the scroll stops. While visible,
     * the screen is kept on during playback. The controller hides after 4000 ms while playing and
     * stays up (0) while paused. Without a context or manager the player is destroyed.
     */
    private val eventListener: Player.EventListener = object : Player.DefaultEventListener() {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {


            context?.let { getFullscreenManager(it) }
                    ?.let {
                        if (playbackState == Player.STATE_ENDED && playWhenReady &&
                                fullscreenFrag == null && autoPlay) {
                            next()
                        }

                        if (playWhenReady && userVisibleHint) {
                            it.keepScreenOn(subcategoryId, true)
                            playerContainer.controller?.setShowTimeoutMs(4000)
                        } else if (!playWhenReady && userVisibleHint) {
                            it.keepScreenOn(subcategoryId, false)
                            playerContainer.controller?.setShowTimeoutMs(0)
                        }
                    }
                    ?: run {
                        Timber.i("destroying player in listener and returning")
                        players?.destroy()
                        return
                    }
        }
    }

    fun pauseMedia() {
        currView?.pauseMedia()
    }

    /**
     * Needs both a player and a context. If no cell is current, it takes the bound cell at
     * currIndex when that is a video cell. It then resumes there and updates any fullscreen
     * fragment.
     */
    fun resumeMedia(autoPlay: Boolean) {

        if (players == null || context == null) {
            Timber.w("players is null in resume media")
            return
        }

        if (currView == null) {
            val count = refreshableView.adapter!!.itemCount
            if (currIndex in 0..(count - 1)) {
                val vh = getVH(currIndex)
                if (vh is VideoViewHolder) {
                    currView = vh
                }
            }
        }

        currView?.resumeMedia(playerContainer)
        currView?.setAutoPlay(autoPlay)

        if (fullscreenFrag != null) updateFullscreenFrag()
    }

    /**
     * Indexes outside the adapter are logged and ignored. A smooth scroll lets the scroll listener
     * pick a cell when it stops.
     */
    private fun scrollToPosition(index: Int, smoothScroll: Boolean = true) {

        val maxCount = streamAdapter.itemCount
        if (index !in 0..maxCount - 1) {
            Timber.d(
                    "VideoStream: scrollToPosition(index=$index) -> index $index is invalid")
            return
        }

        if (smoothScroll) {
            val speed = 200f
            val smoother = object : LinearSmoothScroller(refreshableView.context) {

                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                    // Milliseconds per pixel: 200 / densityDpi, e.g. 0.5 ms per pixel at 400 dpi,
                    // so the speed in inches per second is the same on every density.
                    return speed / displayMetrics.densityDpi
                }

                override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
                    // Moves the target so its top sits video_scroll_padding below the top of the
                    // list, whatever the snap preference. E.g. boxStart 0, padding 48, viewStart
                    // 300 gives -252, moving the cell up 252 px.
                    return boxStart + Math.round(resources.getDimension(R.dimen.video_scroll_padding)) - viewStart
                }
            }
            smoother.targetPosition = index
            refreshableView.layoutManager!!.startSmoothScroll(smoother)
        } else {
            refreshableView.layoutManager!!.scrollToPosition(index)
        }
    }

    /**
     * Null when that position is not laid out now.
     */
    private fun getVH(adapterPosition: Int) =
            refreshableView.findViewHolderForAdapterPosition(adapterPosition)

    /**
     * Returns unless the page is visible (by either flag) and a context exists. A new index pauses
     * and detaches the player from the old cell; the same index resumes it there when autoplay is
     * on. The container then goes into the given cell, and skip buttons and the fullscreen
     * fragment follow the new cell.
     */
    private fun swapPlayers(index: Int, viewHolder: VideoViewHolder) {

        if (!userVisibleHint && !visible || context == null) return

        if (players == null && context != null) {
            players = Players(context!!)
        }

        val autoPlay = autoPlay

        if (index != currIndex) {
            currView?.pauseMedia()
            currView?.removePlayer()
        } else {
            if (autoPlay) {
                currView?.resumeMedia(playerContainer)
            }
        }

        viewHolder.setPlayer(playerContainer, autoPlay, withAudio)

        currIndex = index
        currView = viewHolder
        if (fullscreenFrag != null) {
            configureSkipButtons()
            updateFullscreenFrag()
        }
    }

    /**
     * Entering starts playback, sets fullscreen UI flags and lets the rotation sensors drive
     * orientation. Leaving clears the flags and calls forcePortraitTillRotate.
     */
    private fun setFullscreen(fsm: FullscreenManagerService, fullscreen: Boolean) {
        if (fullscreen) {
            currView?.playMedia()
            fsm.setFullscreenUiFlags(subcategoryId, true)
            fsm.useRotationSensors(subcategoryId)
        } else {

            fsm.setFullscreenUiFlags(subcategoryId, false)
            fsm.forcePortraitTillRotate(subcategoryId)
        }
    }

    private fun removeLayoutChangeListener() {
        refreshableView?.removeOnLayoutChangeListener(layoutChangeListener)
    }

    /**
     * These only scroll; the player moves when the scroll settles on the most visible video cell.
     */
    fun previous() {
        if (currIndex - 1 >= 0) {
            scrollToPosition(currIndex - 1)
        }
    }

    fun next() {
        if (currIndex + 1 < streamAdapter.itemCount) {
            scrollToPosition(currIndex + 1)
        }
    }

    /**
     * True means back was used to leave fullscreen, so the caller must not handle it again.
     */
    fun backPressed(): Boolean {
        if (fullscreenFrag != null) {
            returnToStream(fullscreenFrag?.getTAG()!!)
            return true
        }
        return false
    }

    /**
     * Prev is enabled above index 0 and next below the last index; e.g. with 5 items, index 4
     * disables next. Index 1 behind a topic cell still enables prev.
     */
    private fun configureSkipButtons() {
        if (currIndex > 0) {
            fullscreenFrag?.enablePrev()
        } else {
            fullscreenFrag?.disablePrev()
        }

        if (currIndex < streamAdapter.itemCount - 1) {
            fullscreenFrag?.enableNext()
        } else {
            fullscreenFrag?.disableNext()
        }
    }

    fun canFullscreen() = canFullscreen

    /**
     * Menu-launched fullscreen: a portrait-sized fragment tagged VIDEO_TAG goes on the back stack.
     * The pending transaction is run at once, so the fragment is attached before its skip buttons
     * are set.
     */
    fun launchFullscreen() {
        buildFullscreenFrag(false)
        // Without a fullscreen manager no fragment was made, and there is nothing to show.
        val frag = fullscreenFrag ?: return

        activity?.apply {
            currView?.hideController()
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.container, frag, PlayerActivity.VIDEO_TAG)
                    .addToBackStack(PlayerActivity.VIDEO_TAG)
                    .commit()
            supportFragmentManager.executePendingTransactions()

        }

        configureSkipButtons()
    }

    /**
     * forLandscape chooses the tag that returnToStream checks, and only the portrait case passes
     * the video size (height first). Without a manager fullscreenFrag keeps its earlier value.
     */
    private fun buildFullscreenFrag(forLandscape: Boolean) {

        val fsm = context?.let { getFullscreenManager(it) }


        if (fsm != null) {
            setFullscreen(fsm, true)
            fullscreenFrag = FullscreenVideoFragment()
            if (!forLandscape) {
                fullscreenFrag?.setPlayerSize(videoHeight, videoWidth)
                fullscreenFrag?.setTAG(PlayerActivity.VIDEO_TAG)
            } else {
                fullscreenFrag?.setTAG(PlayerActivity.FULLSCREEN_TAG)
            }
            fullscreenFrag?.setTitle(videoTitle)
            fullscreenFrag?.setPlayer(playerContainer)
            fullscreenFrag?.setShareData(shareData)
        } else {
            Timber.w("unable to obtain a FullscreenManager. will not fullscreen")
            return
        }
    }

    /**
     * Called after the player moves to another cell, so the fullscreen fragment shows that cell's
     * title, player and share data.
     */
    private fun updateFullscreenFrag() {
        currView?.playMedia()
        fullscreenFrag?.setTitle(videoTitle)
        fullscreenFrag?.setPlayer(playerContainer)
        fullscreenFrag?.setShareData(shareData)
    }

    /**
     * Position of the first VideoData whose stillUrl equals the given one, or 0 if none matches.
     */
    private fun findIndexFromUrl(stream: List<StreamData>, stillUrl: String?): Int {
        return stream.asSequence().withIndex().firstOrNull {
            (it.value as? VideoData)?.stillUrl == stillUrl }?.index ?: 0
    }

    /**
     * In portrait with a fullscreen fragment open and the page visible, playback just resumes.
     * Otherwise the player goes back to the current cell through swapPlayers, or through
     * resumeMedia if no cell is current yet; at -1 nothing is done.
     */
    private fun resume(autoPlay: Boolean) {
        if (activity?.resources?.configuration?.orientation == PORTRAIT &&
                fullscreenFrag != null && userVisibleHint) {
            resumeMedia(autoPlay)
        } else {
            if (currIndex > -1) {
                currView?.let{ swapPlayers(currIndex, it) }
                        ?: resumeMedia(autoPlay)
            } else {
                Timber.w("unable to resume: visible:" + isVisibleToUser + " currIndex:" +
                        currIndex)
            }
        }
    }

    /**
     * The fullscreen menu is offered only inside ViewCategoryActivity. The arguments must hold the
     * uri, as newInstance ensures, or the cast throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currView = null
        if (activity is ViewCategoryActivity) {
            setHasOptionsMenu(true)
        }

        uri = arguments?.getSerializable(EXTRA_TARGET_URI) as MlnUri
    }

    override fun onResume() {
        super.onResume()
        stopped = false
        if (context == null) {
            Timber.w("trying to resume VideoStreamFragment with no context. returning.")
            return
        }
        // A new player is created on each resume, because onPause destroys it; one made while
        // paused (by the playerContainer getter) is released first.
        players?.destroy()
        players = Players(context!!)

        // A visibility change that came before any context is now applied.
        if (showPageLater) onPageShown()

        players?.getPlayerContainer()
                ?.player
                ?.addListener(FullscreenManagerService.Util
                        .getWakeScreenOnPlayListener(context!!,subcategoryId))

        if (userVisibleHint) {
            players!!.setAutoPlay(autoPlay)
        } else {

            players!!.setAutoPlay(false)
        }
        players?.getPlayerContainer()?.addListener(eventListener)

        // Fullscreen flags follow whether a fullscreen fragment is still open.
        context?.let { getFullscreenManager(it) }?.let {
            setFullscreen(it, fullscreenFrag != null)
        }


        resume(autoPlay)
    }

    /**
     * The player is destroyed on every pause; onResume makes a new one.
     */
    override fun onPause() {
        super.onPause()
        removeLayoutChangeListener()
        pauseMedia()
        players?.destroy()
        players = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        stopped = true
    }

    private fun stop() {
        removeLayoutChangeListener()
    }

    override fun onStop() {
        super.onStop()
        stopped = true
        stop()
    }

    /**
     * Clears the keep-screen-on flag, detaches all listeners and the ad subscription, then
     * detaches the player from its cell before destroying it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        getRefreshableView().clearOnScrollListeners()
        getRefreshableView().removeOnLayoutChangeListener(layoutChangeListener)

        players?.getPlayerContainer()?.removeListener(eventListener)
        adInjectSubscription?.unsubscribe()
        currView?.removePlayer()
        players?.destroy()
        players = null
        visible = false
    }

    /**
     * Handled only while visible, not stopped and not nested. Portrait needs the new and current
     * orientation to be portrait at ROTATION_0 and closes fullscreen. Landscape needs a rotation
     * other than 0; it closes any menu-launched fullscreen, then adds a landscape one. E.g. 0→90
     * enters fullscreen, 90→0 leaves; 180 portrait matches neither branch.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (!userVisibleHint || configuring) return

        if (stopped) {
            return
        }

        configuring = true
        val currentOrientation = activity?.resources?.configuration?.orientation

        val rotation: Int? = (activity
                ?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager?)?.defaultDisplay?.rotation

        if (newConfig.orientation == PORTRAIT &&
                currentOrientation != null && currentOrientation == PORTRAIT &&
                rotation == Surface.ROTATION_0 && currOrientation != PORTRAIT) {
            currOrientation = PORTRAIT
            if (fullscreenFrag != null) {
                scrollToPosition(currIndex, false)

                returnToStream(PlayerActivity.FULLSCREEN_TAG)
            }
            // The portrait branch returns early, so super is called and the guard reset here too.
            super.onConfigurationChanged(newConfig)
            configuring = false
            return
        } else if (newConfig.orientation == LANDSCAPE &&
                currentOrientation != null && currentOrientation == LANDSCAPE &&
                rotation != Surface.ROTATION_0 && currOrientation != LANDSCAPE) {
            currOrientation = LANDSCAPE
            if (fullscreenFrag != null) {
                returnToStream(PlayerActivity.VIDEO_TAG)
            }
            buildFullscreenFrag(true)
            val frag = fullscreenFrag
            if (frag != null) activity?.apply {
                supportFragmentManager.beginTransaction().add(R.id.container, frag,
                        PlayerActivity.FULLSCREEN_TAG).addToBackStack(
                        PlayerActivity.FULLSCREEN_TAG).commit()
                supportFragmentManager.executePendingTransactions()
            }

            configureSkipButtons()
        }

        super.onConfigurationChanged(newConfig)
        configuring = false
    }

    /**
     * The menu is inflated only while the stream can go fullscreen; its icons are tinted white.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (canFullscreen) {
            inflater.inflate(R.menu.video_stream_menu, menu)
            AppThemeTinter.colorizeMenu(menu, Color.WHITE)
        }
    }

    /**
     * Home finishes the activity; the result still comes from super in every case.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.fullscreen_button -> launchFullscreen()
            android.R.id.home ->
                activity?.finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Re-adds the layout listener so the player goes into the current cell after layout. It jumps
     * to that cell, turns audio on, applies the autoplay preference and resumes.
     */
    private fun onPageShown() {
        showPageLater = false

        refreshableView?.addOnLayoutChangeListener(layoutChangeListener)
        if (currIndex > -1) {
            scrollToPosition(currIndex, false)
        }
        withAudio = true
        val autoPlay = autoPlay
        players?.setAutoPlay(autoPlay)
        resume(autoPlay)
    }

    /**
     * Visibility may be reported before attach; with no context, showing waits for onResume.
     * Hiding turns off audio and autoplay, mutes, releases audio focus and pauses.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        visible = isVisibleToUser
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            context?: run {
                showPageLater = true
                return
            }
            onPageShown()
        } else {
            withAudio = false
            stop()
            players?.setAutoPlay(false)
            players?.getPlayerContainer()?.mute()
            players?.getPlayerContainer()?.releaseAudio()
            pauseMedia()
        }
    }

    companion object {

        private val TAG = VideoStreamFragment::class.java.simpleName
        private val EXTRA_TARGET_URI = TAG + ".EXTRA_TARGET_URI"

        /**
         * Adds the target uri to the base arguments, or to a new bundle if there are none;
         * onCreate reads it back.
         */
        @JvmStatic
        fun newInstance(uri: MlnUri): VideoStreamFragment =
                SubcategoryBaseFragment.createArguments(uri).let {
                    (it ?: Bundle()).apply {
                        putSerializable(EXTRA_TARGET_URI, uri)
                    }
                }.let { VideoStreamFragment().apply { arguments = it } }
    }
}
