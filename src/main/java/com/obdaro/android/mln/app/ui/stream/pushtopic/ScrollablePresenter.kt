package com.obdaro.android.mln.app.ui.stream.pushtopic

import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * Shows a sideways row of items.
 */
class ScrollablePresenter(private val data: ScrollableData) : ListPresenter<ScrollablePresenter.View> {

    interface View {
        fun setItems(extensions: List<StreamAdapter.Extension<*>>, items: List<StreamData>)
    }

    override fun attachView(view: View) = view.setItems(data.extensions, data.items)

    override fun detach() {
    }

    override fun getViewType(): Class<View> = View::class.java

    class Factory : StreamAdapter.PresenterFactory<ScrollableData, View, ScrollablePresenter> {

        override fun canCreate(data: ScrollableData) = true

        override fun createPresenter(data: ScrollableData) = ScrollablePresenter(data)
    }
}
