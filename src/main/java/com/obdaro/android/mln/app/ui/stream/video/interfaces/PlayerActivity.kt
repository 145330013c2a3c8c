package com.obdaro.android.mln.app.ui.stream.video.interfaces

/**
 * Interface to support a class calling down into given playable fragment to perform operations on
 * player.
 */
interface PlayerActivity {

    var autoPlay: Boolean

    /**
     * Returns to the fragment identified by the given tag
     */
    fun returnToStream(fragTag: String)

    /**
     * Move to the next / previous video
     */
    fun next()

    fun previous()

    /**
     * Tags that name fragments; returnToStream expects one of these values.
     */
    companion object {
        val STREAM_TAG = "stream"
        val FULLSCREEN_TAG = "fullscreen"
        val VIDEO_TAG = "single_video"
    }
}
