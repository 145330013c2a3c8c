package com.obdaro.android.mln.app.ui.stream.data

import com.obdaro.mlndata.content.Subcategory
import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * A home screen row of a subcategory's newest articles.
 */
data class FeaturedStreamData(val subcategory: Subcategory) : StreamData, StreamData.Spannable {

    override val id: String
        get() = "featured." + subcategory.id

    /**
     * Always wide, so the row of articles takes the whole width of the stream.
     */
    override fun isWide() = true
}
