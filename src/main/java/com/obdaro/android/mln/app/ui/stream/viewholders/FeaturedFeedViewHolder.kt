package com.obdaro.android.mln.app.ui.stream.viewholders

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.presenters.FeaturedFeedPresenter
import com.obdaro.android.mln.app.ui.stream.util.showImage
import com.obdaro.mlndata.content.impl.ClickAction
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError
import com.ixrotor.android.mln.streams.adapter.LayoutViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.StreamRouter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.utils.AppThemeTinter

/**
 * A featured feed row: the subcategory's name over its first articles, spanSize of them side by
 * side, each with its image and title.
 */
class FeaturedFeedViewHolder(itemView: View, spanSize: Int) :
        PresentableViewHolder<FeaturedFeedPresenter.View, FeaturedFeedPresenter>(itemView),
        FeaturedFeedPresenter.View, StreamTintHook.Tintable {

    private val titleView = itemView.findViewWithError<TextView>(R.id.title)
    private val items: List<View>

    init {
        val row = itemView.findViewWithError<LinearLayout>(R.id.items)
        val inflater = LayoutInflater.from(itemView.context)
        items = (0 until Math.max(spanSize, 1)).map { index ->
            inflater.inflate(R.layout.stream_featured_item, row, false).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                visibility = View.INVISIBLE
                setOnClickListener { presenter?.launchArticle(index) }
                row.addView(this)
            }
        }
    }

    override fun setTitle(title: String?) {
        titleView.text = title
    }

    override fun setArticles(articles: List<FeaturedFeedPresenter.Item>) {
        items.forEachIndexed { index, view ->
            val article = articles.getOrNull(index)
            view.visibility = if (article == null) View.INVISIBLE else View.VISIBLE
            view.findViewWithError<TextView>(R.id.title).text = article?.title
            view.findViewWithError<ImageView>(R.id.image).showImage(article?.imageUrl)
        }
    }

    override fun launch(action: ClickAction) {
        StreamRouter.route(itemView, action)
    }

    override fun setTint(tint: Int) {
        titleView.setTextColor(tint)
        items.forEach { AppThemeTinter(tint, false).tintForeground(it) }
    }

    class Factory(spanSize: Int) : LayoutViewHolderFactory<FeaturedFeedViewHolder>(
            R.layout.stream_featured_feed, FeaturedFeedViewHolder::class.java, { FeaturedFeedViewHolder(it, spanSize) })
}
