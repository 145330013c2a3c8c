/*
 * Drives a fullscreen video player over a playlist of videos taken from articles, telling a weakly
 * held View what to load, unload, share and show. attach hands over the view and loads the current
 * entry, and detach tears the view's state down and forgets what was loaded. setContent rebuilds
 * the playlist while keeping the video already shown. next and previous move the index within
 * bounds, and endVideo unloads the video and asks for a countdown. loadedVideo records what the
 * view holds, so loadCurrentVideo skips repeat loads.
 */
package com.obdaro.android.mln.video

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.util.Articles
import com.ixrotor.android.mln.content.filterWithMediaTypes
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import java.io.Serializable
import kotlin.properties.Delegates

class FullscreenVideoViewerPresenter(
        hasShownAd: Boolean,
        initialVideo: Video?) {
    
    data class Video(
            val url: String,
            val guid: String,
            val title: String?,
            val shareable: Shareable.Share?
    ) : Serializable
    
    interface View {
        fun endView()
        fun hideCountdown()
        fun loadVideo(video: Video, withAds: Boolean, hasNext: Boolean, hasPrevious: Boolean)
        fun unloadVideo()
        fun share(shareData: Shareable.Share)
        fun enablePlayingLocks(enable: Boolean)
        fun showCountdown(hasNext: Boolean)
    }
    
    private var viewRef by WeakRef<View?>(null)
    
    private var playlist: List<Video> = if (initialVideo == null) listOf() else listOf(initialVideo)
    /**
     * With no initial video the index is -1, so currentVideo is null until setContent.
     */
    private var playIndex = playlist.size - 1
    
    private var loadedVideo: Video? = null
    /**
     * The view hears only real changes, so setting the same value twice sends nothing.
     */
    var isPlaying by Delegates.observable(false) { _, old, new ->
        if (old != new) viewRef?.enablePlayingLocks(new)
    }
    
    var hasShownAd = hasShownAd
        private set
    
    val currentVideo: Video? get() = playlist.getOrNull(playIndex)
    private val hasNext get() = playIndex + 1 < playlist.size
    private val hasPrevious get() = playIndex - 1 >= 0
    
    fun attach(view: View) {
        viewRef = view
        loadCurrentVideo()
    }
    
    fun detach() {
        viewRef?.unloadVideo()
        viewRef?.hideCountdown()
        viewRef?.enablePlayingLocks(false)
        viewRef = null
        isPlaying = false
        loadedVideo = null
    }
    
    fun setContent(content: List<Article>, startArticleFilter: (Article.() -> Boolean)?) {
        val curVideo = currentVideo
        
        val videos = content
                .asSequence()
                .filterWithMediaTypes(MediaItem.MediaType.VIDEO)
                .mapNotNull(this::parseVideo)
                .toMutableList()
        
        // -1 when a filter is given but no matching article has a video
        var startIndex = startArticleFilter
            ?.let { filter ->
                content.firstOrNull(filter)
                    ?.let { article -> videos.indexOfFirst { article.guid == it.guid } }
                    ?: -1
            }
            ?: 0
        
        // The shown video survives a content change: it keeps its place if present, else it goes
        // in at the start index clamped to 0. For example, with a start index of -1 it goes in at
        // 0 and play continues there.
        if (curVideo != null) {
            val curIndex = videos.indexOf(curVideo)
            
            if (curIndex >= 0) startIndex = curIndex
            else videos.add(maxOf(0, startIndex).apply { startIndex = this }, curVideo)
        }
        
        // This only happens when a filter was given, nothing matched, and no video was showing.
        if (startIndex < 0) viewRef?.endView()
        else {
            playlist = videos
            playIndex = startIndex
            loadCurrentVideo()
        }
    }
    
    fun next() {
        // At the last entry the index stays put, and loadCurrentVideo then does nothing because
        // the video is already loaded.
        playIndex = minOf(playIndex + 1, playlist.lastIndex)
        loadCurrentVideo()
    }
    
    fun previous() {
        playIndex = maxOf(playIndex - 1, 0)
        loadCurrentVideo()
    }
    
    fun endVideo() {
        if (loadedVideo != null) {
            loadedVideo = null
            viewRef?.unloadVideo()
        }
        // Sent even when nothing was loaded, with hasNext deciding the countdown's form.
        viewRef?.showCountdown(hasNext)
    }
    
    
    fun shareVideo() {
        currentVideo?.shareable?.let { viewRef?.share(it) }
    }
    
    private fun parseVideo(article: Article): Video? {
        // Articles with no compatible entry return null and are dropped by setContent's
        // mapNotNull.
        val entry = VideoFilter.getMostCompatibleVideoEntry(article) ?: return null
        return Video(
                entry.url,
                article.guid,
                entry.title ?: article.title,
                Articles.getShareData(article)
        )
    }
    
    
    private fun loadCurrentVideo() {
        val video = currentVideo
        val view = viewRef
        
        // Needs an attached view and a different video; this keeps next() at the end from
        // reloading.
        if (video != null && video != loadedVideo && view != null) {
            // Locks go on only when starting from nothing, which is the state after detach or
            // endVideo.
            if (loadedVideo == null) view.enablePlayingLocks(true)
            
            loadedVideo = video
            view.hideCountdown()
            // Ads are requested only while hasShownAd is false. For example, a presenter built
            // with false passes withAds=true once, then false for every later load.
            view.loadVideo(video, !hasShownAd, hasNext, hasPrevious)
            hasShownAd = true
        }
    }
}
