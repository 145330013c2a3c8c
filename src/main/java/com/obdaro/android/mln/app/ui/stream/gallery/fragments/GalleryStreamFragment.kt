/*
 * Turns the subcategory's loaded articles into one flat stream. Each article with images becomes
 * an optional header cell followed by one cell per image, all sharing one click action for that
 * article. The adapter is made in setupRefreshableView and refilled on each updateRefreshableData.
 * Updates that arrive before the adapter exists are dropped, which is why setup replays
 * contentArticles. The header flag is read from the arguments on every update.
 */
package com.obdaro.android.mln.app.ui.stream.gallery.fragments

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellData
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryImageData
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment
import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.uri.MlnNavUri
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook

/**
 * A slideshow subcategory's galleries as one stream: each gallery's images in turn, headed by the
 * gallery's title, description and image count when the headers are on. A tap on an image opens
 * its gallery, or the image viewer for a gallery of one image.
 */
class GalleryStreamFragment : RefreshableSubcategoryBaseFragment() {

    /**
     * Null until setupRefreshableView runs; updateRefreshableData skips its work while it is null.
     */
    private var adapter: StreamDataListAdapter? = null

    override fun getSubcatType() = SubcategoryType.SLIDESHOW

    override fun getLoggingTag() = TAG

    override fun getRefreshableViewLayoutId() = R.layout.gallery_stream_list

    override fun setupRefreshableView(recyclerView: RecyclerView) {
        // Only header and image cells are registered, matching the two kinds of data gallery
        // produces.
        val adapter = StreamDataListAdapter(StreamExtensionBuilder().headerCell().imageCell().createExtensions())
        // Tintable holders such as the gallery header receive the app theme color through this
        // hook.
        adapter.addHook(StreamTintHook(MobileLocalNews.getAppThemeTinter().color))
        this.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter
        // A view made again shows the galleries already loaded.
        updateRefreshableData(contentArticles)
    }

    override fun updateRefreshableData(articles: List<Article>) {
        // Headers default to on when there are no arguments or no flag.
        val showHeaders = arguments?.getBoolean(ARG_HEADERS) ?: true
        adapter?.apply {
            setData(articles.flatMap { gallery(it, showHeaders) })
            // The whole list is replaced and redrawn on each update.
            notifyDataSetChanged()
        }
    }

    private fun gallery(article: Article, showHeaders: Boolean): List<StreamData> {
        val images = article.getMedia(MediaItem.MediaType.IMAGE).mapNotNull { it.entry }
        // Articles without images add no cells, not even a header.
        if (images.isEmpty()) {
            return emptyList()
        }
        // One image opens the viewer directly; more open the gallery. Both reach the article by
        // category, subcategory and guid. For example, 3 images give all three cells
        // IMAGE_GALLERY.
        val action = ClickAction(if (images.size > 1) ClickAction.ScreenType.IMAGE_GALLERY else ClickAction.ScreenType.IMAGE_VIEWER,
                MlnNavUri(categoryId, subcategoryId, article.guid))
        // position is the index within this article, so ids within one gallery differ even when
        // urls repeat.
        val cells = images.mapIndexed { position, image ->
            GalleryImageData(ArticleImageData(image.url, image.title, image.description), position, action)
        }
        // An empty summary becomes null, so the header description gets null rather than an empty
        // string. The count is the number of images.
        return if (showHeaders) listOf(GalleryHeaderCellData(article.title, article.summary.takeIf { it.isNotEmpty() }, images.size)) + cells
               else cells
    }

    companion object {
        private const val TAG = "GalleryStreamFragment"
        private const val ARG_HEADERS = "GalleryStreamFragment.HEADERS"

        /**
         * The galleries of the uri's subcategory, with or without their headers.
         */
        @JvmStatic
        fun newInstance(uri: MlnUri, showHeaders: Boolean) = GalleryStreamFragment().apply {
            // The header flag is added to the standard subcategory arguments, which
            // updateRefreshableData reads back.
            arguments = SubcategoryBaseFragment.createArguments(uri).apply { putBoolean(ARG_HEADERS, showHeaders) }
        }
    }
}
