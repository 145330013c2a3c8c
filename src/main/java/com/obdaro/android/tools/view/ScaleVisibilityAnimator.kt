package com.obdaro.android.tools.view

import android.view.View

/**
 * Shows a view by scaling it up from nothing, and hides it by scaling it down before setting the
 * new visibility.
 */
class ScaleVisibilityAnimator(private val view: View) {

    fun doAnimation(visibility: Int) {
        // Cancel first so a pending hide's end action can't hide the view after it has been shown
        // again; cancel skips withEndAction.
        view.animate().cancel()
        if (visibility == View.VISIBLE) {
            // Made visible before scaling, or the grow would not be seen.
            view.visibility = View.VISIBLE
            view.animate().scaleX(1f).scaleY(1f)
        } else {
            view.animate().scaleX(0f).scaleY(0f).withEndAction { view.visibility = visibility }
        }
    }
}
