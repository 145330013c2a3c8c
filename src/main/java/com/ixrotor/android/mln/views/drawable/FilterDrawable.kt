/*
 * Wraps one source drawable and draws it into an offscreen layer whose paint carries the filter,
 * so the filter acts on the result after any filter the source applies. The wrapper becomes the
 * source's callback and keeps the source's bounds matching its own. It passes the source's
 * invalidate and schedule requests on as its own, so an animated or reloaded source still redraws
 * through it.
 */
package com.ixrotor.android.mln.views.drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * Draws a source drawable through a colour filter of its own, on top of any filter the source
 * has, so the source can still be tinted separately.
 */
class FilterDrawable(filter: ColorFilter) : Drawable(), Drawable.Callback {

    private val paint = Paint().apply { colorFilter = filter }

    var sourceDrawable: Drawable? = null
        set(value) {
            // Unhooks the previous source so its redraw requests no longer reach this wrapper,
            // then adopts the new one at the current bounds.
            field?.callback = null
            field = value
            value?.callback = this
            value?.bounds = bounds
            invalidateSelf()
        }

    override fun draw(canvas: Canvas) {
        val source = sourceDrawable ?: return
        // The paint's alpha and filter are applied when the layer is composited back at
        // restoreToCount.
        val save = canvas.saveLayer(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat(), paint)
        source.draw(canvas)
        canvas.restoreToCount(save)
    }

    override fun onBoundsChange(bounds: Rect) {
        sourceDrawable?.bounds = bounds
    }

    override fun getIntrinsicWidth() = sourceDrawable?.intrinsicWidth ?: -1

    override fun getIntrinsicHeight() = sourceDrawable?.intrinsicHeight ?: -1

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    /**
     * Replaces the filter given to the constructor rather than combining with it.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun invalidateDrawable(who: Drawable) = invalidateSelf()

    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) = scheduleSelf(what, `when`)

    override fun unscheduleDrawable(who: Drawable, what: Runnable) = unscheduleSelf(what)
}
