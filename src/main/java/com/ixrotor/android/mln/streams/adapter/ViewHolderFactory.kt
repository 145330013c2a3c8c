package com.ixrotor.android.mln.streams.adapter

import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Makes the view holders of one kind of stream cell.
 */
interface ViewHolderFactory<VH : RecyclerView.ViewHolder> {

    /**
     * Override this to give the exact holder type; the default is plain ViewHolder, whatever VH
     * is.
     */
    @Suppress("UNCHECKED_CAST")
    val viewHolderType: Class<VH>
        get() = RecyclerView.ViewHolder::class.java as Class<VH>

    fun createViewHolder(parent: ViewGroup): VH
}

/**
 * Makes view holders around a layout inflated into the stream.
 */
open class LayoutViewHolderFactory<VH : RecyclerView.ViewHolder>(
        @LayoutRes private val layout: Int,
        override val viewHolderType: Class<VH>,
        private val create: (View) -> VH) : ViewHolderFactory<VH> {

    /**
     * Not attached to parent: RecyclerView adds the view itself, and parent only supplies the
     * layout params.
     */
    override fun createViewHolder(parent: ViewGroup): VH =
            create(LayoutInflater.from(parent.context).inflate(layout, parent, false))
}
