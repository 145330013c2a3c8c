package com.ixrotor.android.mln.views.behavior

import android.graphics.Rect
import android.support.design.widget.CoordinatorLayout
import android.view.View

import java.util.Collections
import java.util.WeakHashMap

/**
 * Keeps a banner at the bottom of a CoordinatorLayout, slid out of sight while it isn't showing
 * and while it dodges: when a view registered with [dodgeThisView] (an ad of its own, such as an
 * article's rectangle) is on screen, the banner gets out of its way.
 */
class BottomBannerBehavior : CoordinatorLayout.Behavior<View>() {

    /**
     * Told when the banner comes into sight or leaves it. The banner view itself is told when it
     * implements this.
     */
    interface OnShowingListener {
        fun onShowing(behavior: BottomBannerBehavior, isShowing: Boolean)
    }

    private var banner: View? = null
    private var showing = false
    /**
     * The last state reported to the banner, so the listener hears only changes.
     */
    private var visible = false

    /**
     * True while a registered view is on screen and the banner stays out of its way.
     */
    var isDodging = false
        private set

    fun setShowing(showing: Boolean) {
        this.showing = showing
        update(true)
    }

    /**
     * Looks again whether a registered view is on screen.
     */
    fun recheckDodging(animate: Boolean) {
        val screen = Rect()
        // Copied under the lock, then tested outside it. isShown alone would miss a view scrolled
        // off screen, so the visible rect is checked too.
        isDodging = synchronized(dodged) { dodged.toList() }.any { it.isShown && it.getGlobalVisibleRect(screen) }
        update(animate)
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: View, layoutDirection: Int): Boolean {
        banner = child
        // The banner is laid out normally first; this behaviour only moves it through
        // translationY.
        parent.onLayoutChild(child, layoutDirection)
        recheckDodging(false)
        return true
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, directTargetChild: View,
                                     target: View, axes: Int, type: Int): Boolean {
        recheckDodging(true)
        // Returns false: the scroll start is only a cue to recheck, and the behaviour takes no
        // part in the scroll.
        return false
    }

    private fun update(animate: Boolean) {
        val banner = banner ?: return
        val nowVisible = showing && !isDodging
        // Hidden by sliding down its own height, e.g. a 50px banner gets translationY 50.
        val translation = if (nowVisible) 0f else banner.height.toFloat()
        if (animate) banner.animate().translationY(translation) else banner.translationY = translation
        if (nowVisible != visible) {
            visible = nowVisible
            (banner as? OnShowingListener)?.onShowing(this, nowVisible)
        }
    }

    companion object {
        /**
         * Shared by every banner in the process and keyed weakly. Access is synchronized because
         * the backing WeakHashMap isn't.
         */
        private val dodged: MutableSet<View> = Collections.newSetFromMap(WeakHashMap<View, Boolean>())

        @JvmStatic
        fun getBehavior(view: View): BottomBannerBehavior? =
            (view.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? BottomBannerBehavior

        /**
         * Registers a view that banners dodge while it is on screen; it is held weakly.
         */
        @JvmStatic
        fun dodgeThisView(view: View) {
            synchronized(dodged) { dodged.add(view) }
        }
    }
}
