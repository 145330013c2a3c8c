/*
 * Extension helpers for Android views. They cover iterating a group's children and looking up
 * views by id with a specific type, throwing when the lookup fails. They also post one-shot or
 * repeating work on a view, add layout listeners, build debug names, toggle visibility from a
 * nullable value and place a view by hand using its margins. The posting and listener helpers
 * return the object they registered, so callers can remove it early. The margin getters treat
 * missing MarginLayoutParams as zero, and placeView relies on that.
 */
package com.ixrotor.android.mln.kotlin.extensions

import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.support.annotation.IdRes
import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

/**
 * Can iterate over all the child views of a ViewGroup -
 * Usage:  for (child in viewgroup.allViews()) {..}
 */
fun <T : ViewGroup> T.allViews() : Sequence<View> {
    // The index starts at -1 so the first next() returns child 0, and childCount is read on every
    // hasNext() call.
    class ViewIterator(private val group: ViewGroup) : Iterator<View> {
        var i = -1
        override fun hasNext() = (i + 1 < group.childCount)
        override fun next() : View { i++; return group.getChildAt(i) }
    }
    return ViewIterator(this).asSequence()
}

/**
 * Usage: findViewWithError<TYPE>(R.id.xxx)
 * Throws if no view of the requested type exists for the id.
 */

@Suppress("NOTHING_TO_INLINE")
inline fun <reified RESULT : View> View.findViewWithError(@IdRes id: Int): RESULT {
    // The safe cast gives null both when no view has the id and when the view has another type, so
    // both cases throw. The message resolves the id's entry name through the view's resources.
    return findViewById<View>(id) as? RESULT ?:
            throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(id)}" +
                                                " and type ${RESULT::class.java.simpleName}")
}

@Suppress("NOTHING_TO_INLINE")
private inline fun <reified RESULT : View> View.findView(@IdRes id: Int, body: (RESULT) -> Unit): RESULT {
    // Looks the view up and runs body on it, then returns the same view, so callers can configure
    // it inline and keep the reference.
    val view = findViewWithError<RESULT>(id)
    body(view)
    return view
}

@Suppress("NOTHING_TO_INLINE")
private inline fun  <T: View, reified RESULT : View> T.findViewList(@IdRes vararg idList: Int, body: (RESULT) -> Unit): List<RESULT> {
    // Every id is resolved before body runs, so one missing or mistyped id throws before any view
    // in the list is touched.
    val list = idList.map {
        findViewById<View>(it) as? RESULT ?:
            throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(it)}" +
                    " and type ${RESULT::class.java.simpleName}")
    }
    for (view in list) body(view)
    return list
}

/**
 * Same lookup and error as the overload above, but it only returns the list.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun <T: View, reified RESULT : View> T.findViewList(@IdRes vararg idList: Int) =
        idList.map { id -> findViewById<View>(id) as? RESULT ?:
                throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(id)}" +
                        " and type ${RESULT::class.java.simpleName}")
        }

/**
 * The runnable posts itself again after delayMillis for as long as action returns true. The first
 * run waits for start, or for delayMillis if start is null. Example: delay 100 and start 0 run at
 * about 0, 100 and 200 ms until action returns false. The returned runnable can be passed to
 * removeCallbacks to stop the loop.
 */
fun <T: View> T.postLoop(delayMillis: Long, start: Long? = null, action: (T) -> Boolean): Runnable {
    val runnable = object : Runnable {
        override fun run() {
            if (action(this@postLoop)) {
                this@postLoop.postDelayed(this, delayMillis)
            }
        }
    }
    postDelayed(runnable, start ?: delayMillis)
    return runnable
}

inline val RecyclerView.ViewHolder.context: Context get() = itemView.context

fun <T: View> T.postClosure(delayMillis: Long = 0L, action:(T) -> Unit ): Runnable {
    val runnable = object : Runnable {
        override fun run() {
            action(this@postClosure)
        }
    }
    // if delay specified, use delayed post. otherwise just post without delay
    if (delayMillis > 0L)
        postDelayed(runnable, delayMillis)
    else
        post(runnable)
    return runnable
}

/**
 * Installs a layout change listener which is only called once for the next layout
 * and then removed automatically.
 * Returns the listener so it can be released earlier.
 */
fun <VIEW: View> VIEW.onNextLayout(body: (VIEW) -> Unit): View.OnLayoutChangeListener {
    // The listener removes itself before calling body, so any layout that body triggers does not
    // run it a second time.
    val listener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
        ) {
            removeOnLayoutChangeListener(this)
            body(this@onNextLayout)
        }
    }
    addOnLayoutChangeListener(listener)
    return listener
}

fun <VIEW: View> VIEW.addGlobalLayoutListener(listener: (VIEW) -> Unit): ViewTreeObserver.OnGlobalLayoutListener {
    // Unlike onNextLayout, this stays registered on every global layout until the caller removes
    // the returned listener from viewTreeObserver.
    val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            listener(this@addGlobalLayoutListener)
        }
    }
    viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
    return globalLayoutListener
}

/**
 * A null view, or an id with no resource entry, returns the text "null".
 */
fun <V: View?> V.resName(): String = this?.let {
    try {
        resources.getResourceName(id)
    }
    catch (ex: Resources.NotFoundException) {
        null
    }
} ?: "null"

fun <V: View?> V.logName(): String {
    // The hash is zero-padded to 8 hex digits, so 255 becomes "000000ff". A null view gives
    // "[null@00000000 (null)]".
    return "[${this?.javaClass?.simpleName}@${String.format("%08x", this?.hashCode() ?: 0)} (${if (this != null) resName() else null})]"
}

/**
 * A null value hides the view: GONE by default, or INVISIBLE to keep its space. binder only runs
 * for non-null values, and the value is returned for chaining.
 */
fun <V: View, P> V.bindOrHide(value: P?, invisible: Boolean = false, binder: (V.(P) -> Unit)? = null): P? {
    if (value != null) {
        visibility = View.VISIBLE
        binder?.invoke(this, value)
    }
    else
        visibility = if (invisible) View.INVISIBLE else View.GONE

    return value
}

/**
 * Uses the measured size, so measure must already have run. Example: a point (10,20), margins of
 * left 4, top 2, right 6 and bottom 8, and a 100x50 view lay out at (14,22)-(114,72) and move the
 * same Point object to (120,80).
 */
fun <V: View> V.placeView(topLeft: Point): Point {
    var left = topLeft.x + margins.left
    var top = topLeft.y + margins.top
    layout(left, top, left + measuredWidth, top + measuredHeight)

    // modifies the incoming point offset value to next place by view and margins
    topLeft.offset(margins.width + measuredWidth, margins.height + measuredHeight)
    return topLeft
}

/**
 * Copies the text into a new SpannableString and spans its whole length.
 */
fun CharSequence.setSpan(span: Any, flags: Int = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE): SpannableString =
        SpannableString(this).apply { setSpan(span, 0, length, flags) }

inline val View.margins: ViewGroup.MarginLayoutParams?
    get() = layoutParams as? ViewGroup.MarginLayoutParams

inline val ViewGroup.MarginLayoutParams?.left: Int
    get() {
        return this?.leftMargin ?: 0
    }

inline val ViewGroup.MarginLayoutParams?.top: Int
    get() {
        return this?.topMargin ?: 0
    }

inline val ViewGroup.MarginLayoutParams?.right: Int
    get() {
        return this?.rightMargin ?: 0
    }

inline val ViewGroup.MarginLayoutParams?.bottom: Int
    get() {
        return this?.bottomMargin ?: 0
    }

/**
 * The sum of the left and right margins, not the view's width; height below is the sum of the top
 * and bottom margins.
 */
inline val ViewGroup.MarginLayoutParams?.width: Int
    get() {
        return left + right
    }

inline val ViewGroup.MarginLayoutParams?.height: Int
    get() {
        return bottom + top
    }

inline val Context.density: Float
    get() {
        return resources.displayMetrics.density
    }

@Suppress("NOTHING_TO_INLINE")
inline fun ViewGroup.inflate(@LayoutRes layout: Int, attach: Boolean = true): View =
        LayoutInflater.from(context).inflate(layout, this, attach)
