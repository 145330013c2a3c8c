package com.obdaro.android.mln.app.ui.stream.data

import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter

/**
 * A stream item whose presenter can take it out of its stream, e.g. an alert with nothing to show.
 */
abstract class RemovableStreamData : StreamData, StreamDataListAdapter.Removable {

    override var onRemove: Runnable? = null

    fun removeSelf() {
        // Does nothing while onRemove is null, so it may be called before one is set.
        onRemove?.run()
    }
}
