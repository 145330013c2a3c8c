package com.obdaro.android.mln.app.ui.stream.pushtopic

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.obdaro.android.mln.R
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError
import com.ixrotor.android.mln.streams.adapter.LayoutViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook

/**
 * A sideways scrolling list inside the stream; the stream's tint reaches its cells.
 */
class ScrollableViewHolder(itemView: View) : PresentableViewHolder<ScrollablePresenter.View, ScrollablePresenter>(itemView),
        ScrollablePresenter.View, StreamTintHook.Tintable {

    private val scroller = itemView.findViewWithError<RecyclerView>(R.id.scroller).apply {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }
    private var extensions: List<StreamAdapter.Extension<*>>? = null
    private var items = listOf<StreamData>()
    private var tint: Int? = null

    override fun setItems(extensions: List<StreamAdapter.Extension<*>>, items: List<StreamData>) {
        this.items = items
        if (extensions !== this.extensions) {
            this.extensions = extensions
            rebuild()
        } else {
            update()
        }
    }

    override fun setTint(tint: Int) {
        if (this.tint != tint) {
            this.tint = tint
            rebuild()
        }
    }

    private fun rebuild() {
        val extensions = this.extensions ?: return
        scroller.adapter = StreamDataListAdapter(extensions).apply { tint?.let { addHook(StreamTintHook(it)) } }
        update()
    }

    private fun update() {
        (scroller.adapter as? StreamDataListAdapter)?.apply {
            setData(items)
            notifyDataSetChanged()
        }
    }

    class Factory : LayoutViewHolderFactory<ScrollableViewHolder>(
            R.layout.stream_scrollable, ScrollableViewHolder::class.java, ::ScrollableViewHolder)
}
