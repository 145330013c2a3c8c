package com.obdaro.android.mln.app.ui.article

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

/**
 * A row that holds a view made elsewhere: binding moves that view into the row's container.
 */
class ContainerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Takes the view out of any other parent first, since one view can only sit in one row.
     */
    fun bind(view: View) {
        val container = itemView as ViewGroup
        // When the view already sits in this row, rebinding leaves it there instead of removing
        // and re-adding it.
        if (view.parent === container) {
            return
        }
        (view.parent as? ViewGroup)?.removeView(view)
        // Clears whatever view the row held before, so the row never holds two.
        container.removeAllViews()
        container.addView(view)
    }
}
