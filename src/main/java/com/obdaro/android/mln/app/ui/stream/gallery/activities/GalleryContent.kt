package com.obdaro.android.mln.app.ui.stream.gallery.activities

import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaEntry
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnUris

import rx.Observable

/**
 * The article an MlnUri names, with the subcategory it was found in and its images (the first
 * entry of each image item).
 */
internal class GalleryContent(val subcategory: Subcategory, val article: Article) {

    val images: List<MediaEntry>
        get() = article.getMedia(MediaItem.MediaType.IMAGE).mapNotNull { it.entry }

    fun imageData(image: MediaEntry) = ImageViewerActivity.ImageData.of(article, image)

    companion object {
        /**
         * The first article of the uri's subcategories that the uri lets through; an error when
         * there is none.
         */
        fun find(uri: MlnUri): Observable<GalleryContent> {
            val retriever = MobileLocalNews.getContentRetriever()
            // concatMap keeps subcategory order, so each subcategory's articles are tried before
            // the next one's. first() ends the search at the first match and errors when none
            // matches. A uri without an article filter lets every article through.
            return Observable.from(MlnUris.getSubcategory(retriever, uri))
                    .concatMap { subcategory ->
                        retriever.getContent(subcategory)
                                .filter { uri.articleFilter?.call(it) ?: true }
                                .map { GalleryContent(subcategory, it) }
                    }
                    .first()
        }
    }
}
