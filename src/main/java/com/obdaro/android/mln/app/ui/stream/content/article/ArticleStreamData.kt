package com.obdaro.android.mln.app.ui.stream.content.article

import com.obdaro.android.mln.app.ui.stream.content.ContentData
import com.obdaro.android.mln.app.ui.stream.content.ContentStreamData
import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.MediaEntry

/**
 * An article row: condensed rows leave out the summary; media is the article's main media entry.
 */
data class ArticleStreamData(
        override val content: ContentData,
        val image: ArticleImageData?,
        val condensed: Boolean,
        val media: MediaEntry?,
        val style: Article.Style) : ContentStreamData() {

    /**
     * The summary the row shows, if any.
     */
    val summary: String?
        get() = if (condensed) null else content.description?.takeIf { it.isNotBlank() }
}
