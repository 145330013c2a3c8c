package com.obdaro.android.mln.app.ui.stream.data

import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * The weather tile: the user's weather location; a tap opens the weather subcategory at target.
 */
data class WeatherStreamData(val target: MlnUri) : StreamData {

    /**
     * One id per target, so two weather items with equal targets share an id.
     */
    override val id: String
        get() = "weather." + target.asStringUrl()
}
