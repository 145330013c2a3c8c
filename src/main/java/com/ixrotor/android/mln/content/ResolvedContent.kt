package com.ixrotor.android.mln.content

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.FeedPathProvider

/**
 * The articles that one [FeedPathProvider]'s feeds hold.
 */
data class ResolvedContent(val provider: FeedPathProvider, val articles: List<Article>)
