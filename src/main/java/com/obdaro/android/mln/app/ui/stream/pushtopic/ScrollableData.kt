package com.obdaro.android.mln.app.ui.stream.pushtopic

import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * A row of items that scrolls sideways, shown in cells of its own extensions.
 */
data class ScrollableData(
        override val id: String,
        val extensions: List<StreamAdapter.Extension<*>>,
        val items: List<StreamData>) : StreamData, StreamData.Spannable {

    override fun isWide() = true
}
