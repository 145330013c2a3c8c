package com.ixrotor.android.mln.kotlin.extensions

import android.view.View

object Measure {
    /**
     * The size a view gets from a measure spec when it would like to be desired: exactly the
     * spec's size, at most it, or the desired size when unspecified.
     */
    @JvmStatic
    fun clamp(measureSpec: Int, desired: Int): Int {
        val size = View.MeasureSpec.getSize(measureSpec)
        // Any other mode is UNSPECIFIED. E.g. AT_MOST 300 with desired 500 gives 300, and EXACTLY
        // 300 gives 300 either way.
        return when (View.MeasureSpec.getMode(measureSpec)) {
            View.MeasureSpec.EXACTLY -> size
            View.MeasureSpec.AT_MOST -> Math.min(desired, size)
            else -> desired
        }
    }
}
