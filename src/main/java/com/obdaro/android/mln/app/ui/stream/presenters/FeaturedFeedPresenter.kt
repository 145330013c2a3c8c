/*
 * Loads a subcategory's articles once, sorts them and keeps the first MAX_ARTICLES, showing their
 * titles and thumbnails. The presenter holds the loaded list and the pending request. A view
 * attached again reuses the list, and no second request starts while one is pending. Taps index
 * into the same kept list to find the article's ClickAction.
 */
package com.obdaro.android.mln.app.ui.stream.presenters

import com.obdaro.android.mln.app.ui.stream.data.FeaturedStreamData
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.impl.ClickAction
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Shows a subcategory's newest articles, loaded once when the cell is first shown; a tap on one
 * opens it.
 */
class FeaturedFeedPresenter(private val data: FeaturedStreamData, private val retriever: ContentRetriever) :
        ListPresenter<FeaturedFeedPresenter.View> {

    interface View {
        fun setTitle(title: String?)
        fun setArticles(articles: List<Item>)
        fun launch(action: ClickAction)
    }

    data class Item(val title: String?, val imageUrl: String?)

    private var view by WeakRef<View>(null)
    private var articles: List<Article>? = null
    private var request: Subscription? = null

    override fun attachView(view: View) {
        this.view = view
        view.setTitle(data.subcategory.name)
        // Loaded articles show at once; otherwise a request starts only if none is pending.
        val loaded = articles
        if (loaded != null) {
            show(view, loaded)
        } else if (request == null) {
            // Articles are sorted by their natural order before the first five are kept.
            request = retriever.getContent(data.subcategory)
                    .toSortedList()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ list ->
                        articles = list.take(MAX_ARTICLES)
                        // The view is read again here because the one passed to attachView may
                        // have been detached while loading.
                        this.view?.let { show(it, list.take(MAX_ARTICLES)) }
                    }, {
                        Timber.w(it, "Featured feed %s failed to load", data.subcategory.id)
                        // Clearing request lets the next attach try again. After success request
                        // stays set, but articles is filled, so no new load starts.
                        request = null
                    })
        }
    }

    override fun detach() {
        view = null
    }

    override fun getViewType(): Class<View> = View::class.java

    fun launchArticle(index: Int) {
        // Out-of-range indexes and taps before loading do nothing.
        articles?.getOrNull(index)?.let { view?.launch(it.clickAction) }
    }

    private fun show(view: View, list: List<Article>) {
        view.setArticles(list.map { Item(it.title, it.thumbnailImage) })
    }

    class Factory(private val retriever: ContentRetriever) :
            StreamAdapter.PresenterFactory<FeaturedStreamData, View, FeaturedFeedPresenter> {

        override fun canCreate(data: FeaturedStreamData) = true

        override fun createPresenter(data: FeaturedStreamData) = FeaturedFeedPresenter(data, retriever)
    }

    companion object {
        private const val MAX_ARTICLES = 5
    }
}
