/*
 * Replaces a run of text with a chip. getSize reports the text width plus the horizontal padding
 * on both sides, and grows the line's font metrics by the vertical padding so the line makes room
 * for the chip. draw paints a rounded rectangle of the same extent at the baseline, then the text
 * inset by the horizontal padding, borrowing the caller's Paint.
 */
package com.ixrotor.android.mln.views.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.support.annotation.ColorInt
import android.text.style.ReplacementSpan

/**
 * Draws its text as a chip: a rounded background padded around the text, in its own colors. The
 * background color can change later; the text view holding the span must then be redrawn.
 */
class ChipTextSpan(
    private val paddingHorizontal: Float,
    private val paddingVertical: Float,
    @ColorInt private val foregroundColor: Int,
    @ColorInt private var backgroundColor: Int
) : ReplacementSpan() {

    /**
     * Reused by every draw call instead of allocating a rectangle per draw.
     */
    private val chip = RectF()

    fun setBackgroundColor(@ColorInt color: Int) {
        backgroundColor = color
    }

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        fm?.let {
            paint.getFontMetricsInt(it)
            // Ascent is negative, so subtracting the padding moves it up; top and bottom only ever
            // widen. E.g. ascent -20, descent 5 and padding 4 become -24 and 9.
            it.ascent -= paddingVertical.toInt()
            it.top = Math.min(it.top, it.ascent)
            it.descent += paddingVertical.toInt()
            it.bottom = Math.max(it.bottom, it.descent)
        }
        return Math.round(paint.measureText(text, start, end) + 2 * paddingHorizontal)
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        // The paint also draws the surrounding text, so its color is saved here and restored after
        // the chip is drawn.
        val color = paint.color
        chip.set(x, y + paint.ascent() - paddingVertical,
            x + paint.measureText(text, start, end) + 2 * paddingHorizontal, y + paint.descent() + paddingVertical)
        paint.color = backgroundColor
        // The corner radius is twice the vertical padding.
        canvas.drawRoundRect(chip, paddingVertical * 2, paddingVertical * 2, paint)
        paint.color = foregroundColor
        canvas.drawText(text, start, end, x + paddingHorizontal, y.toFloat(), paint)
        paint.color = color
    }
}
