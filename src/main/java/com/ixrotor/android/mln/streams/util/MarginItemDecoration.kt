package com.ixrotor.android.mln.streams.util

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Spaces a list's cells: the horizontal margin on both sides of every cell, the vertical one above
 * every cell and below the last, so that cells stand that far apart and from the list's ends.
 */
class MarginItemDecoration(private val horizontal: Spec, private val vertical: Spec) : RecyclerView.ItemDecoration() {

    class Spec private constructor(val size: Float) {
        companion object {
            /**
             * A margin of the given size in pixels.
             */
            @JvmStatic
            fun newSpec(size: Float) = Spec(size)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val side = Math.round(horizontal.size)
        val gap = Math.round(vertical.size)
        // A view with no adapter position, such as one being removed, never counts as last. E.g.
        // vertical 8 with three cells: 8 above each and 8 below the third.
        val last = position != RecyclerView.NO_POSITION && position == state.itemCount - 1
        outRect.set(side, gap, side, if (last) gap else 0)
    }
}
