package com.obdaro.android.mln.app.ui.stream.content.article

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.ClickAction
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

/**
 * Shows an article row: title, the given summary, the image if asked for, its age and style; a
 * tap opens the article.
 */
open class ArticleTeasePresenter(
        protected val data: ArticleStreamData,
        private val image: Boolean,
        private val summary: String?) : ListPresenter<ArticleTeasePresenter.View> {

    interface View {
        fun setTitle(title: String?)
        fun setSummary(summary: String?)
        fun setImage(url: String?)
        fun setPubTime(epochMillis: Long?)
        fun setStyle(style: Article.Style)
        fun launch(action: ClickAction)
    }

    private var view by WeakRef<View>(null)

    override fun attachView(view: View) {
        this.view = view
        view.setTitle(data.content.title)
        view.setSummary(summary)
        // With the image flag off, no url is passed even when the data has one.
        view.setImage(if (image) data.image?.url else null)
        view.setPubTime(data.content.pubEpoch)
        view.setStyle(data.style)
    }

    override fun detach() {
        view = null
    }

    override fun getViewType(): Class<View> = View::class.java

    fun launchArticle() {
        view?.launch(data.content.clickAction)
    }

    /**
     * Takes the rows that have an image and a summary exactly as asked for.
     */
    class Factory(private val image: Boolean, private val summary: Boolean) :
            StreamAdapter.PresenterFactory<ArticleStreamData, View, ArticleTeasePresenter> {

        /**
         * Both must match. For example, Factory(true, false) takes rows with an image and no
         * summary; condensed rows and blank descriptions count as having no summary.
         */
        override fun canCreate(data: ArticleStreamData) =
                (data.image != null) == image && (data.summary != null) == summary

        /**
         * The summary comes from data.summary, so condensed rows and blank descriptions give null.
         */
        override fun createPresenter(data: ArticleStreamData) = ArticleTeasePresenter(data, image, data.summary)
    }
}
