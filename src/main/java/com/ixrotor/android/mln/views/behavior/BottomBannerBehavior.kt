package com.ixrotor.android.mln.views.behavior

import android.content.Context
import android.graphics.Rect
import android.support.design.widget.CoordinatorLayout
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.View

import com.ixrotor.android.mln.kotlin.extensions.WeakRef

import java.util.Collections
import java.util.WeakHashMap

/**
 * Keeps a banner at the foot of a CoordinatorLayout and slides it out while it is not showing, or
 * while it dodges: while a view registered with [dodgeThisView] is on screen in the same window,
 * so the two never show together. A banner that is an [OnShowingListener] hears of each change.
 */
class BottomBannerBehavior @JvmOverloads constructor(context: Context? = null, attrs: AttributeSet? = null) :
        CoordinatorLayout.Behavior<View>(context, attrs) {

    interface OnShowingListener {
        fun onShowing(behavior: BottomBannerBehavior, isShowing: Boolean)
    }

    private var banner: View? by WeakRef(null)
    private var showing = false
    private var shown = false

    var isDodging = false
        private set

    fun setShowing(showing: Boolean) {
        this.showing = showing
        update(true)
    }

    /**
     * Looks again for a dodged view on screen.
     */
    fun recheckDodging(animate: Boolean) {
        val view = banner ?: return
        val area = Rect()
        isDodging = dodged.any { it.isShown && it.rootView === view.rootView && it.getGlobalVisibleRect(area) }
        update(animate)
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: View, layoutDirection: Int): Boolean {
        banner = child
        parent.onLayoutChild(child, layoutDirection)
        recheckDodging(false)
        return true
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, directTargetChild: View,
                                     target: View, axes: Int, type: Int): Boolean =
            axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0

    override fun onNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, target: View, dxConsumed: Int,
                                dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {
        recheckDodging(true)
    }

    private fun update(animate: Boolean) {
        val view = banner ?: return
        val visible = showing && !isDodging
        val translation = if (visible) 0f else view.height.toFloat()
        if (animate) view.animate().translationY(translation) else view.translationY = translation
        if (visible != shown) {
            shown = visible
            (view as? OnShowingListener)?.onShowing(this, visible)
        }
    }

    companion object {
        private val dodged: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())

        @JvmStatic
        fun getBehavior(view: View): BottomBannerBehavior? =
                (view.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? BottomBannerBehavior

        /**
         * Makes banners step aside while the view is on screen.
         */
        @JvmStatic
        fun dodgeThisView(view: View) {
            dodged.add(view)
        }
    }
}
