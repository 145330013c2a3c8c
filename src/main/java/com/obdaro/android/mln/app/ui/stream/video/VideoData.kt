/*
 * Holds one video item for the stream list, flattened from an Article so it can travel as
 * Serializable stream data and be shared through Shareable. newInstance takes the first image and
 * the most compatible video entry and copies their fields. The stream id is the article guid.
 */
package com.obdaro.android.mln.app.ui.stream.video

import com.obdaro.android.mln.video.VideoFilter
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.util.Articles
import com.ixrotor.android.mln.streams.adapter.StreamData
import java.io.Serializable

data class VideoData(
        val guid: String,
        val subCat: Subcategory?,
        val title: String?,
        val content: String?,
        val pubTime: Long?,
        val share: Shareable.Share?,
        val stillUrl: String?,
        val thumbnail: String?,
        val videoUrl: String?,
        val videoDuration: Int?,
        val videoExtension: String?) : StreamData, Shareable, Serializable {


    override val id: String get() = guid

    override fun getShareData(): Shareable.Share? = share


    companion object {

        fun newInstance(article: Article, subCat: Subcategory?): VideoData {

            // Takes the first item of the first IMAGE media entry. With no image media this is
            // null, so stillUrl is null and the thumbnail depends only on the video entry.
            val imageEntry = if (article.getMedia(MediaItem.MediaType.IMAGE).count() > 0) article.getMedia(MediaItem.MediaType.IMAGE).elementAt(0)[0] else null
            val videoEntry = VideoFilter.getMostCompatibleVideoEntry(article)
            return VideoData(article.guid,
                    subCat,
                    article.title,
                    article.summary,
                    article.pubEpoch,
                    Articles.getShareData(article),
                    imageEntry?.url,
                    videoEntry?.thumbnailUrl ?: imageEntry?.url,
                    videoEntry?.url,
                    videoEntry?.duration,
                    null)

        }
    }
}
