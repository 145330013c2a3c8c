/*
 * Builds the stream item shown as a video tease from an Article, keeping its guid, text, first
 * image URL, publish time, share data and a navigation URI. newInstance is the usual way to build
 * one. Construction also fixes cellLayout from the guid, and presenter factories match items by
 * that value.
 */
package com.obdaro.android.mln.app.ui.stream.video.tease

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnNavUri
import com.obdaro.mlndata.content.util.Articles
import com.ixrotor.android.mln.streams.adapter.StreamData

data class VideoTeaseData(
        val guid: String,
        val title: String?,
        val content: String,
        val imageUrl: String?,
        val pubEpoch: Long?,
        val share: Shareable.Share?,
        val navUri: MlnNavUri,
        val catId: String,
        val subCatId: String,
        val subcategoryName: String) : StreamData, Shareable {

    override val id: String
        get() = guid

    override fun getShareData(): Shareable.Share? = share

    enum class Layout {
        SPAN, SQUARE
    };

    /**
     * Declared in the body rather than the constructor, so it is left out of equals, hashCode and
     * copy; copy derives it again from the same guid.
     */
    var cellLayout: VideoTeaseData.Layout = randomLayout()


    /**
     * Picks a layout from a hex sample of the guid (roughly 70% SPAN, 30% SQUARE)
     */
    private fun randomLayout(): Layout {
        // Takes the three hex characters that end one before the last character: a guid ending
        // "0a3f" gives "0a3" = 163, and 163 % 10 = 3 < 7, so SPAN. A guid shorter than four
        // characters, or one with non-hex characters there, makes this throw.
        val idSampleHex = this.guid.substring(this.guid.length - 4, this.guid.length - 1)
        val idSampleInt = idSampleHex.toInt(16)
        return when ((idSampleInt % 10) < 7) {
            true ->
                Layout.SPAN
            false ->
                Layout.SQUARE
        }
    }


    companion object {

        private fun findUrl(article: Article, type: MediaItem.MediaType): String {
            val images = article
                    .getMedia(MediaItem.MediaType.IMAGE)
                    .toList()
            if (images.isEmpty())
                return ""
            // Returns the URL of the first image item that matches type and has at least one
            // entry; an empty string stands for no image.
            for (i in images.indices) {
                if (images[i].type !== type || images[i].entries.isEmpty()) {
                    continue
                }
                return images[i].entry!!.url
            }
            return ""
        }


        fun newInstance(article: Article, catId: String, subCatId: String, subcategoryName: String): VideoTeaseData {
            val image = findUrl(article, MediaItem.MediaType.IMAGE)
            return (VideoTeaseData(guid = article.guid,
                    title = article.title,
                    imageUrl = image,
                    content = article.summary,
                    pubEpoch = article.pubEpoch,
                    share = Articles.getShareData(article),
                    navUri = MlnNavUri(catId, subCatId, article.guid),
                    catId = catId,
                    subCatId = subCatId,
                    subcategoryName = subcategoryName))

        }
    }


}
