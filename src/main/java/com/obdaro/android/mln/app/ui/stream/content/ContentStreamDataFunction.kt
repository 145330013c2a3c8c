/*
 * Maps a display type to the stream model for one article. Each of the six image gallery types
 * becomes a GalleryTeaseStreamData with the matching display format, the two article types become
 * an ArticleStreamData, and any other type, or null, yields null. Being a function type, one
 * instance fixes the article, content and images and is then invoked once per display type.
 */
package com.obdaro.android.mln.app.ui.stream.content

import com.obdaro.android.mln.app.ui.stream.content.article.ArticleStreamData
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeaseStreamData
import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.DisplayType

internal class ContentStreamDataFunction(
    private val article: Article,
    private val content: ContentData,
    private val imageList: List<ArticleImageData>
) : (DisplayType?) -> ContentStreamData? {
    /**
     * The media entry is looked up on every call, even for gallery types that ignore it, and is
     * null when no media entry's class equals the article's primary media type.
     */
    override fun invoke(type: DisplayType?): ContentStreamData? {
        // entry of the first media item matching the article's primary media type
        val entry = article.media.find { media ->
            media.entry?.mediaClass == article.primaryMediaType
        }?.entry

        return when (type) {
            DisplayType.IMAGE_GALLERY_1UP -> GalleryTeaseStreamData(content, imageList,
                GalleryTeaseStreamData.DisplayFormat.SINGLE
            )
            DisplayType.IMAGE_GALLERY_2UP -> GalleryTeaseStreamData(
                content, imageList,
                GalleryTeaseStreamData.DisplayFormat.DOUBLE
            )
            DisplayType.IMAGE_GALLERY_3UP -> GalleryTeaseStreamData(content, imageList,
                GalleryTeaseStreamData.DisplayFormat.TRIPLE
            )
            DisplayType.IMAGE_GALLERY_4UP -> GalleryTeaseStreamData(content, imageList,
                GalleryTeaseStreamData.DisplayFormat.QUAD
            )
            DisplayType.IMAGE_GALLERY_5UP -> GalleryTeaseStreamData(content, imageList,
                GalleryTeaseStreamData.DisplayFormat.QUINT
            )
            DisplayType.IMAGE_GALLERY_SCROLLER -> GalleryTeaseStreamData(
                content, imageList,
                GalleryTeaseStreamData.DisplayFormat.SCROLLER
            )
            // Only the first image is passed, or null if the list is empty; the boolean argument
            // is false here and true for ARTICLE_CONDENSED, the only difference between the two
            // calls.
            DisplayType.ARTICLE -> ArticleStreamData(content, imageList.firstOrNull(), false, entry, article.style)
            DisplayType.ARTICLE_CONDENSED -> ArticleStreamData(
                content,
                imageList.firstOrNull(),
                true,
                entry,
                article.style
            )
            else -> null
        }
    }
}
