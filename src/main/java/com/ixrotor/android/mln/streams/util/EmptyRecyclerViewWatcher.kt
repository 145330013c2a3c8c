/*
 * Watches one adapter at a time and tells the container whether that adapter is empty after each
 * full change, insertion or removal. setAdapter moves the registration from the old adapter to the
 * new one, then reports at once.
 */
package com.ixrotor.android.mln.streams.util

import android.support.v7.widget.RecyclerView

/**
 * Keeps an [EmptiableListContainer] showing its message whenever the watched adapter has no items.
 */
class EmptyRecyclerViewWatcher(private val container: EmptiableListContainer) : RecyclerView.AdapterDataObserver() {

    private var adapter: RecyclerView.Adapter<*>? = null

    fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        this.adapter?.unregisterAdapterDataObserver(this)
        this.adapter = adapter
        adapter?.registerAdapterDataObserver(this)
        onChanged()
    }

    override fun onChanged() {
        // A null adapter counts as empty.
        container.onEmpty((adapter?.itemCount ?: 0) == 0)
    }

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onChanged()

    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onChanged()
}
