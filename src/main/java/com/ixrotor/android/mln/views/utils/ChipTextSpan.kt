package com.ixrotor.android.mln.views.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.support.annotation.ColorInt
import android.text.style.ReplacementSpan

/**
 * Draws its text as a chip: in the foreground colour on a rounded background, padded by the
 * given sizes in pixels.
 */
class ChipTextSpan(private val paddingHorizontal: Float,
                   private val paddingVertical: Float,
                   @ColorInt private val foreground: Int,
                   @ColorInt private var background: Int) : ReplacementSpan() {

    private val rect = RectF()

    fun setBackgroundColor(@ColorInt color: Int) {
        background = color
    }

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        if (fm != null) {
            paint.getFontMetricsInt(fm)
            val pad = Math.round(paddingVertical)
            fm.top -= pad
            fm.ascent -= pad
            fm.bottom += pad
            fm.descent += pad
        }
        return Math.round(paint.measureText(text, start, end) + 2 * paddingHorizontal)
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float,
                      top: Int, y: Int, bottom: Int, paint: Paint) {
        val color = paint.color
        val width = paint.measureText(text, start, end) + 2 * paddingHorizontal
        rect.set(x, y + paint.ascent() - paddingVertical, x + width, y + paint.descent() + paddingVertical)
        paint.color = background
        canvas.drawRoundRect(rect, paddingVertical, paddingVertical, paint)
        paint.color = foreground
        canvas.drawText(text, start, end, x + paddingHorizontal, y.toFloat(), paint)
        paint.color = color
    }
}
