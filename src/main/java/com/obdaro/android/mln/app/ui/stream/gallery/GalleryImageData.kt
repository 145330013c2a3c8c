package com.obdaro.android.mln.app.ui.stream.gallery

import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.obdaro.mlndata.content.impl.ClickAction
import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * One image of a gallery stream, at its position; a tap runs the action (the image viewer).
 */
data class GalleryImageData(val image: ArticleImageData, val position: Int, val action: ClickAction) : StreamData {

    /**
     * The position in the id keeps the same url appearing twice in one gallery from colliding.
     */
    override val id: String
        get() = "gallery.$position." + image.url
}
