/*
 * Feeds a view pager one article page per article: guids are extracted once at construction, and
 * each page fragment is created on demand from the guid at its position.
 */
package com.obdaro.android.mln.articles.web

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import com.obdaro.android.mln.app.ui.article.ArticlePageFragment
import com.obdaro.mlndata.content.Article

class ArticlePageAdapter(fragmentManager: FragmentManager,
        val articles: List<Article>) : FragmentStatePagerAdapter(fragmentManager) {

    private val articleIds: List<String>

    init {
        // Snapshot of guids taken once, so later changes to the list passed in do not change the
        // page count or pages.
        articleIds = articles.map{ it.guid}
    }

    override fun getItem(position: Int): Fragment {
        // Position must be within 0 until getCount(), otherwise the list lookup throws.
        return articleIds[position].let {
            ArticlePageFragment.create(it)
        }
    }

    override fun getCount(): Int {
        return articleIds.size
    }
}
