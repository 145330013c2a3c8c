package com.obdaro.android.mln.video

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter

/**
 * Builds the players and media sources of the video screens that hold a player of their own.
 */
object ExoUtils {

    /**
     * Extensions are compared in lower case, so "M3U8" also counts as HLS.
     */
    private val HLS_EXTENSIONS = setOf("m3u8", "m3u")

    /**
     * An HLS source for .m3u8 and .m3u playlists, a progressive one (MP4 and the like) for
     * anything else. The extension is taken from the URL's path when none is given.
     */
    @JvmStatic
    fun buildMediaSource(context: Context, url: String, ext: String?): MediaSource {
        val uri = Uri.parse(url)
        // A given extension wins even when it is empty. Without one, a path with no dot gives "",
        // which means progressive; for "/v/clip.m3u8" it gives "m3u8".
        val extension = ext ?: uri.lastPathSegment?.substringAfterLast('.', "") ?: ""
        return if (extension.lowercase() in HLS_EXTENSIONS) HlsMediaSource(uri) else ExtractorMediaSource(uri)
    }

    /**
     * A player with its track selector, which masks the tracks the player plays (captions stay
     * off until selected).
     */
    @JvmStatic
    fun buildPlayer(context: Context): Pair<SimpleExoPlayer, DefaultTrackSelector> {
        // The selector is returned with the player, so VideoPlayerView can find caption tracks and
        // override the selection.
        val trackSelector = DefaultTrackSelector(AdaptiveTrackSelection.Factory(DefaultBandwidthMeter()))
        val player = ExoPlayerFactory.newSimpleInstance(DefaultRenderersFactory(context, null, 0), trackSelector)
        return player to trackSelector
    }
}
