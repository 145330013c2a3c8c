package com.ixrotor.android.mln.streams.util

import android.content.Context
import android.support.annotation.ColorInt
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.obdaro.android.mln.R

/**
 * Holds a list and, while the list is empty, a message in its place: a notice, or the error that
 * left it empty.
 */
class EmptiableListContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        FrameLayout(context, attrs) {

    /**
     * message is a string resource id, passed to TextView.setText.
     */
    enum class ErrorType(val message: Int) {
        CONTENT(R.string.no_content_available_message),
        INTERNET(R.string.no_internet_message)
    }

    private val messageView = TextView(context).apply {
        gravity = Gravity.CENTER
        val padding = resources.getDimensionPixelSize(R.dimen.stream_cell_padding)
        setPadding(padding, padding, padding, padding)
    }
    /**
     * The TextView's default colour, read once, so that setMessage can undo an error colour.
     */
    private val plainColor = messageView.currentTextColor
    private var contentView: View? = null

    init {
        // Added first, and setContentView inserts the list at index 0, so the message always draws
        // above the list.
        addView(messageView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setContentView(view: View) {
        contentView?.let { removeView(it) }
        contentView = view
        addView(view, 0, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Shows the message instead of the list while empty.
     */
    fun onEmpty(empty: Boolean) {
        // INVISIBLE rather than GONE, so the list keeps its size while the message shows.
        contentView?.visibility = if (empty) View.INVISIBLE else View.VISIBLE
        messageView.visibility = if (empty) View.VISIBLE else View.GONE
    }

    fun setMessage(message: String?) {
        messageView.text = message
        messageView.setTextColor(plainColor)
    }

    /**
     * Tells why the list is empty; an error message is drawn in the given colour.
     */
    fun setError(error: ErrorType, @ColorInt color: Int, isErrorMessage: Boolean?) {
        messageView.setText(error.message)
        // Only true uses the colour; null and false both give the plain colour.
        messageView.setTextColor(if (isErrorMessage == true) color else plainColor)
    }
}
