package com.obdaro.android.mln.ads.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import com.obdaro.android.mln.R
import com.ixrotor.android.mln.kotlin.extensions.Measure
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.density
import com.ixrotor.android.mln.views.behavior.BottomBannerBehavior
import com.ixrotor.android.mln.views.utils.ChipTextSpan

import kotlin.properties.Delegates

import timber.log.Timber

/**
 * Fixed size container for ad views.
 * The ad view is measured to the exact spec (320x50)
 */
class BannerAdView @JvmOverloads constructor(
		context: Context,
		attributeSet: AttributeSet? = null)
	: ViewGroup(context, attributeSet), BottomBannerBehavior.OnShowingListener {

	/**
	 * Used for debugging, drawing the ad ID over the banner
	 */
	var debug: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
		if (oldValue != newValue) invalidate()
	}

	/**
	 * Listener to be notified of show/hide events
	 */
	var listener: OnShowingChangedListener? by WeakRef(null)

	private val intrinsicWidth: Int = (320 * context.density).toInt()
	private val intrinsicHeight: Int = (50 * context.density).toInt()
	private val adWidthSpec = MeasureSpec.makeMeasureSpec(intrinsicWidth, MeasureSpec.EXACTLY)
	private val adHeightSpec = MeasureSpec.makeMeasureSpec(intrinsicHeight, MeasureSpec.EXACTLY)

	private val textPaint: TextPaint

	private var debugTextLayout: StaticLayout? = null
	private var debugId: String? = null

	private var layoutListener: View.OnLayoutChangeListener? = null


	/**
	 * Determine if this view is taking responsibility for dodging other views
	 *
	 * @return `true` This view would dodge other views (if configured to do so)
	 */
	fun isDodging(): Boolean {
		// Without a BottomBannerBehavior this reports false.
		return BottomBannerBehavior.getBehavior(this)
				?.run { isDodging }
				?: false
	}

	/**
	 * Set a view to be displayed in this banner.
	 *
	 * @param adView   View for ad content
	 * @param debugId Data to be displayed in `debug` mode
	 */
	fun setAd(adView: View, debugId: String) {
		// Clearing children first keeps the single-child rule that onMeasure enforces.
		removeAllViews()
		this.debugId = debugId
		addView(adView)
		generateDebugText()

		setShowing(true)
	}

	/**
	 * Re-check if this view should dodge other views and update accordingly.
	 */
	fun recheckDodge() {
		BottomBannerBehavior.getBehavior(this)?.recheckDodging(true)
	}

	private fun setShowing(showing: Boolean) {
		// Without a behavior, visibility cannot change and only a warning is logged. The layout is
		// still requested.
		BottomBannerBehavior.getBehavior(this)
				?.setShowing(showing)
				?: Timber.w("Unable to change visibility of BannerAdView without a BottomBannerBehavior")
		requestLayout()
	}

	/**
	 * Hide events reach the listener only while dodging. Show events are always passed on.
	 */
	override fun onShowing(behavior: BottomBannerBehavior, isShowing: Boolean) {
		// Only broadcast listeners of changes if visible or dodging (that is - moving out of the way of another bottom anchored view)
		if (isShowing || isDodging()) {
			listener?.onShowingChanged(this, isShowing)
		}
	}

	internal fun generateDebugText() {
		// Drop any pending layout listener so repeated calls never stack several regenerations.
		layoutListener?.let { removeOnLayoutChangeListener(it) }
		layoutListener = null
		debugTextLayout = null

		debugId?.let { debugId ->
			// In some rare cases, this may be called before we know what width to use
			if (measuredWidth <= 0) {
				// The StaticLayout needs a positive width, so build it after the next layout. The
				// listener removes itself first, so it fires only once.
				val listener = object : View.OnLayoutChangeListener {
					override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
						removeOnLayoutChangeListener(this)
						generateDebugText()
					}
				}
				addOnLayoutChangeListener(listener)
				layoutListener = listener
			} else {
				val span = SpannableString(debugId)
				span.setSpan(
						ChipTextSpan(
								3f * context.density,
								3f * context.density,
								ContextCompat.getColor(context, R.color.debug_ad_color_fg),
								ContextCompat.getColor(context, R.color.banner_ad_debug_bg)
						),
						0,
						debugId.length,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

				debugTextLayout =
						StaticLayout(span, textPaint, measuredWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
				invalidate()
			}
		}
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// More than one child throws.
		if (childCount > 1) {
			throw IllegalStateException("BannerAdView should only support a single ad view")
		}

		// The child always gets exactly 320x50 dp, whatever space the parent offers. At density 2
		// that is 640x100 px.
		getChildAt(0)?.measure(adWidthSpec, adHeightSpec)

		val width = Measure.clamp(widthMeasureSpec, intrinsicWidth)
		// paddingTop is added to the height so the padding does not shrink the ad area.
		val height = Measure.clamp(heightMeasureSpec, intrinsicHeight + paddingTop)
		setMeasuredDimension(width, height)
	}

	override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
		// Center our child view
		val offsetW = (measuredWidth - intrinsicWidth) / 2
		// If this view is smaller than the ad, the offsets go negative and the child overhangs on
		// both sides.
		val offsetH = paddingTop + (measuredHeight - paddingTop - intrinsicHeight) / 2

		getChildAt(0)?.layout(offsetW, offsetH, offsetW + intrinsicWidth, offsetH + intrinsicHeight)
	}

	override fun dispatchDraw(canvas: Canvas) {
		// The black backing and the debug text are drawn only when this view is VISIBLE.
		val drawBackground = visibility == View.VISIBLE

		if (drawBackground)
			canvas.drawColor(Color.BLACK)

		super.dispatchDraw(canvas)

		if (drawBackground && debug)
			// The debug text is drawn after the children so it stays on top of the ad.
			debugTextLayout?.draw(canvas)
	}

	init {
		textPaint = TextPaint().apply {
			isAntiAlias = true
			textSize = 16 * context.density
		}

		if (isInEditMode) {
			// Add some simple items to view in designer
			debug = true
			// Sample content only for layout previews. It is shown because debug is set above.
			debugId = "LayoutPreview/SampleID"
			addView(View(context).apply { setBackgroundColor(0xFFFF00FF.toInt()) })
			generateDebugText()
		}

	}

	/**
	 * Callback for listening to show hide events
	 */
	interface OnShowingChangedListener {
		/**
		 * Called when the ad view is shown or hidden
		 *
		 * @param adView the ad view being shown or hidden
		 * @param isShowing whether the view is now showing (otherwise hiding)
		 */
		fun onShowingChanged(adView: BannerAdView, isShowing: Boolean)
	}
}
