package com.obdaro.android.mln.categoryviewer

/**
 * One image of an article as streams show it.
 */
data class ArticleImageData(val url: String, val title: String?, val description: String?)
