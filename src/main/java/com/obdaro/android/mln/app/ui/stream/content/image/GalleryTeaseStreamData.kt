package com.obdaro.android.mln.app.ui.stream.content.image

import com.obdaro.android.mln.app.ui.stream.content.ContentData
import com.obdaro.android.mln.app.ui.stream.content.ContentStreamData
import com.obdaro.android.mln.categoryviewer.ArticleImageData

/**
 * A gallery tease: the article's title over its first images, as many as the format shows.
 */
data class GalleryTeaseStreamData(
        override val content: ContentData,
        val images: List<ArticleImageData>,
        val format: DisplayFormat) : ContentStreamData() {

    /**
     * How many images in a row; the scroller shows them all.
     */
    enum class DisplayFormat(val imageCount: Int) {
        /**
         * SCROLLER's Int.MAX_VALUE means take(imageCount) never cuts its list.
         */
        SINGLE(1), DOUBLE(2), TRIPLE(3), QUAD(4), QUINT(5), SCROLLER(Int.MAX_VALUE)
    }
}
