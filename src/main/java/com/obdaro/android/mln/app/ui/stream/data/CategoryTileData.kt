package com.obdaro.android.mln.app.ui.stream.data

import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.uri.MlnNavUri
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * A home screen tile of a category; a wide tile takes a whole row.
 */
data class CategoryTileData(val category: Category, val wide: Boolean) : StreamData, StreamData.Spannable {

    /**
     * The "category." prefix keeps these ids apart from other kinds of item built on the same raw
     * ids.
     */
    override val id: String
        get() = "category." + category.id

    val uri: MlnUri
        get() = MlnNavUri(category.id, null)

    override fun isWide() = wide
}
