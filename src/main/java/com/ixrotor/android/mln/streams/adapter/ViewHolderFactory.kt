package com.ixrotor.android.mln.streams.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

/**
 * Makes the view holders of one kind of stream cell.
 */
interface ViewHolderFactory<VH : RecyclerView.ViewHolder> {

    @Suppress("UNCHECKED_CAST")
    val viewHolderType: Class<VH>
        get() = RecyclerView.ViewHolder::class.java as Class<VH>

    fun createViewHolder(parent: ViewGroup): VH
}
