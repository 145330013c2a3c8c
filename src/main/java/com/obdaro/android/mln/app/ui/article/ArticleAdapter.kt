package com.obdaro.android.mln.app.ui.article

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.ixrotor.android.mln.views.ScrollProxyFrame

import kotlin.properties.Delegates
import kotlin.reflect.KProperty

/**
 * Adapter for displaying all content in an article including the optional
 *  * topper
 *  * article
 *  * complimentary ad
 *
 * @param articleView view module including the post view
 * @param topperView view module including the topper
 * @param footerAd optional advertisement module
 */
class ArticleAdapter(
    private val articleView: View,
    private val topperView: View,
    footerAd: AdResponse.Rectangle? = null
) : RecyclerView.Adapter<ContainerHolder>() {

    /**
     * Ids are fixed per position because each row always holds the same view, so position 2 is
     * always the ad.
     */
    override fun getItemId(position: Int): Long = when (position) {
        0 -> ViewType.TOPPER.ordinal.toLong()
        1 -> ViewType.ARTICLE.ordinal.toLong()
        2 -> ViewType.AD.ordinal.toLong()
        else -> throw IllegalStateException("Unknown position $position")
    }

    private var showArticle: Boolean = false

    /**
     * Inform the view module that it should draw since it now contains information that is considered visible
     */
    fun showArticle() {
        // The flag is set before requestLayout so the next layout pass already sees the article as
        // visible.
        showArticle = true
        articleView.requestLayout()
    }

    /**
     * Determine if the article view is currently enabled to draw since the article has finished loading
     */
    fun isShowingArticle(): Boolean = showArticle

    /**
     * Row 2 is always the ad, so going from none to an ad inserts it, going from an ad to none
     * removes it, and swapping one ad for another rebinds it.
     */
    var footerAd: AdResponse.Rectangle? by Delegates.observable(footerAd) { _: KProperty<*>, old: AdResponse.Rectangle?, new: AdResponse.Rectangle? ->
        if (old != new) {
            when {
                old == null -> notifyItemInserted(2)
                new == null -> notifyItemRemoved(2)
                else -> notifyItemChanged(2)
            }
        }
    }

    /**
     * Rows follow a fixed order of topper, article and optional ad, which is not the enum's
     * declaration order.
     */
    override fun getItemViewType(position: Int): Int = when (position) {
        0 -> ViewType.TOPPER.ordinal
        1 -> ViewType.ARTICLE.ordinal
        2 -> ViewType.AD.ordinal
        else -> throw IllegalArgumentException("Unsupported adapter position $position")
    }

    /**
     * Two rows without an ad and three with one, so position 2 is only ever asked for while an ad
     * is set.
     */
    override fun getItemCount(): Int = when (footerAd) {
        null -> 2
        else -> 3
    }

    /**
     * Each holder gets an existing view instead of a new one, so the same topper, article and ad
     * views are reused across rebinds.
     */
    override fun onBindViewHolder(holder: ContainerHolder, position: Int) {
        val v = when (position) {
            0 -> topperView
            1 -> articleView
            2 -> footerAd?.adView
                ?: throw IllegalStateException("Unable to find footer Ad without a footer ad being set")
            else -> throw IllegalArgumentException("Unknown postition $position")
        }

        holder.bind(v)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContainerHolder {
        // Reverses getItemViewType, which returns an enum ordinal.
        val type = ViewType.values()[viewType]
        val view = when (type) {
            ViewType.ARTICLE -> ScrollProxyFrame(parent.context)
            ViewType.AD -> LayoutInflater.from(parent.context).inflate(R.layout.article_ad_frame, parent, false) as ViewGroup
            ViewType.TOPPER -> FrameLayout(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }

        return ContainerHolder(view)
    }

    private enum class ViewType {
        ARTICLE,
        AD,
        TOPPER
    }
}
