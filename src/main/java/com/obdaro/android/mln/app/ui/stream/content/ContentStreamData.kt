package com.obdaro.android.mln.app.ui.stream.content

import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.DisplayType
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.util.Articles
import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * A stream item made from an article, in the form one of its display types asks for.
 */
abstract class ContentStreamData : StreamData {

    abstract val content: ContentData

    override val id: String
        get() = content.guid

    companion object {
        /**
         * The item for the article's first display type that has a stream form, or else a plain
         * article row.
         */
        @JvmStatic
        fun fromArticle(article: Article): ContentStreamData {
            // Every entry of every image media item, in order.
            val images = article.getMedia(MediaItem.MediaType.IMAGE)
                    .flatMap { it.entries }
                    .map { ArticleImageData(it.url, it.title, it.description) }
            // The duration is that of the first media item of the article's main media type, or
            // null when it has none.
            val content = ContentData(article.guid, article.pushInfo, article.audienceName, article.clickAction,
                    article.title, article.summary,
                    article.getMedia(article.primaryMediaType).firstOrNull()?.entry?.duration,
                    article.author, Articles.getShareData(article), article.pubEpoch)
            val toStreamData = ContentStreamDataFunction(article, content, images)
            // Returns the first display type that yields an item. DisplayType.ARTICLE must always
            // yield one, or the !! throws.
            return article.displayTypes.asSequence().mapNotNull(toStreamData).firstOrNull()
                    ?: toStreamData(DisplayType.ARTICLE)!!
        }
    }
}
