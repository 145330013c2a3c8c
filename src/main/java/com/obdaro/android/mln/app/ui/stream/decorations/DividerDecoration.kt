/*
 * Leaves a gap below cells and paints the divider into it: getItemOffsets reserves height pixels
 * under every cell except the adapter's last, and onDraw draws into that same gap for each
 * attached child. Both decide with isLast, so the space and the drawing stay in step.
 */
package com.obdaro.android.mln.app.ui.stream.decorations

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Draws the divider, height pixels tall and inset from both sides, below every cell but the last.
 */
class DividerDecoration(private val divider: Drawable, private val height: Int, private val inset: Int) :
        RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, if (isLast(view, parent, state)) 0 else height)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!isLast(child, parent, state)) {
                // Adding translationY keeps the divider with a cell while it animates, and
                // bottomMargin puts the divider below the margin instead of inside it.
                val top = child.bottom + Math.round(child.translationY) + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
                // The horizontal bounds start from the list's padding and then take the inset off
                // each side.
                divider.setBounds(parent.paddingLeft + inset, top, parent.width - parent.paddingRight - inset, top + height)
                divider.draw(canvas)
            }
        }
    }

    /**
     * A child with no adapter position yields -1, which counts as last only when itemCount is 0.
     */
    private fun isLast(view: View, parent: RecyclerView, state: RecyclerView.State) =
            parent.getChildAdapterPosition(view) == state.itemCount - 1
}
