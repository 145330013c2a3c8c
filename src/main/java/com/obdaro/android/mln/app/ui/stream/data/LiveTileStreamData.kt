package com.obdaro.android.mln.app.ui.stream.data

import com.obdaro.mlndata.alerts.LiveTileAlert

/**
 * The live tile alert cell of a stream; it holds the alert last shown, if any.
 */
class LiveTileStreamData : RemovableStreamData() {

    /**
     * Every instance shares this one fixed id, unlike the keyed ids of other cells.
     */
    override val id: String
        get() = "live_tile"

    var alert: LiveTileAlert? = null
}
