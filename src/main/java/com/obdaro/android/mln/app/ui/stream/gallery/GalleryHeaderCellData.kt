package com.obdaro.android.mln.app.ui.stream.gallery

import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * The head of a gallery stream: the gallery's title and description and how many images follow.
 */
data class GalleryHeaderCellData(val title: String?, val description: String?, val imageCount: Int) :
        StreamData, StreamData.Spannable {

    override val id: String
        get() = "gallery.header"

    /**
     * Wide, so the header spans the whole row above its images.
     */
    override fun isWide() = true
}
