/*
 * Shows one article row for ArticleTeasePresenter: the presenter pushes the title, summary, image,
 * time and style through the View methods, and a tap goes back to the presenter, which hands the
 * click action back here to route. The hasImage and hasSummary flags are fixed when the holder is
 * made, so a holder built without one of them ignores whatever the presenter sends for it. Tinting
 * recolours the time text and the row's foreground.
 */
package com.obdaro.android.mln.app.ui.stream.content.article

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.util.showImage
import com.obdaro.android.mln.app.ui.stream.util.showPubTime
import com.obdaro.android.mln.app.ui.stream.util.showText
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.ClickAction
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError
import com.ixrotor.android.mln.streams.adapter.LayoutViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.StreamRouter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.utils.AppThemeTinter

/**
 * An article row; without image or summary those views stay hidden. Important and warning
 * articles get a coloured bar.
 */
open class ArticleTeaseViewHolder(itemView: View, private val hasImage: Boolean, private val hasSummary: Boolean) :
        PresentableViewHolder<ArticleTeasePresenter.View, ArticleTeasePresenter>(itemView),
        ArticleTeasePresenter.View, StreamTintHook.Tintable {

    /**
     * The views are looked up once per holder, not on each bind.
     */
    private val titleView = itemView.findViewWithError<TextView>(R.id.title)
    private val summaryView = itemView.findViewWithError<TextView>(R.id.summary)
    private val imageView = itemView.findViewWithError<ImageView>(R.id.image)
    private val pubTimeView = itemView.findViewWithError<TextView>(R.id.pub_time)
    private val styleBar = itemView.findViewWithError<View>(R.id.style_bar)

    init {
        // The presenter is read at tap time, so a tap while none is set does nothing.
        itemView.setOnClickListener { presenter?.launchArticle() }
    }

    override fun setTitle(title: String?) {
        titleView.text = title
    }

    override fun setSummary(summary: String?) {
        // A holder built without a summary always passes null here, whatever text the presenter
        // sends.
        summaryView.showText(summary.takeIf { hasSummary })
    }

    override fun setImage(url: String?) {
        // Same gating as the summary: without hasImage the URL is dropped before showImage sees
        // it.
        imageView.showImage(url.takeIf { hasImage })
    }

    override fun setPubTime(epochMillis: Long?) {
        pubTimeView.showPubTime(epochMillis)
    }

    override fun setStyle(style: Article.Style) {
        val color = when (style) {
            Article.Style.IMPORTANT -> R.color.app_yellow
            Article.Style.WARNING -> R.color.app_red
            else -> null
        }
        // The bar is set both ways because holders are reused, e.g. a row last bound to an
        // IMPORTANT article keeps no yellow bar when it is bound to a plain one.
        styleBar.visibility = if (color == null) View.GONE else View.VISIBLE
        color?.let { styleBar.setBackgroundColor(ContextCompat.getColor(itemView.context, it)) }
    }

    override fun launch(action: ClickAction) {
        StreamRouter.route(itemView, action)
    }

    override fun setTint(tint: Int) {
        pubTimeView.setTextColor(tint)
        // The time text gets the tint directly; the rest of the row's foreground goes through
        // AppThemeTinter.
        AppThemeTinter(tint, false).tintForeground(itemView)
    }

    /**
     * Every holder this factory makes from stream_article_tease shares the image and summary flags
     * given here.
     */
    class Factory(image: Boolean, summary: Boolean) : LayoutViewHolderFactory<ArticleTeaseViewHolder>(
            R.layout.stream_article_tease, ArticleTeaseViewHolder::class.java,
            { ArticleTeaseViewHolder(it, image, summary) })
}
