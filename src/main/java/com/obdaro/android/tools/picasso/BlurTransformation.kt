package com.obdaro.android.tools.picasso

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix

import com.squareup.picasso.Transformation

class BlurTransformation(context: Context, private val radius: Float, private val scale: Float) : Transformation {

    override fun transform(source: Bitmap): Bitmap {

        val width = source.width
        val height = source.height

        // Heavy downscale; the image looks blurred once stretched back to full size
        val matrix = Matrix()
        // Scales each side by scale, keeping at least one pixel: 0.1 makes a 1000x500 source 100x50.
        matrix.setScale(Math.max(scale, 1f / width), Math.max(scale, 1f / height))
        val blurred = Bitmap.createBitmap(source, 0, 0, width, height, matrix, false)

        // createBitmap can hand back the source itself. It is recycled only when a new bitmap
        // exists, so the returned bitmap is never recycled.
        if (blurred != source) {
            source.recycle()
        }

        return blurred

    }

    /**
     * The random suffix gives every call a different key.
     */
    override fun key(): String =  "${BlurTransformation::class.java.simpleName}-$radius-$scale-${Math.random()}"

    /**
     * The input is recycled only when a copy was made. Afterwards, callers must use only the
     * returned bitmap.
     */
    private fun configBitmap(bitmap: Bitmap, config: Bitmap.Config): Bitmap {
        var operative = bitmap
        if (bitmap.config != config) {
            val copy = bitmap.copy(config, true)
            bitmap.recycle()
            operative = copy
        }

        return operative
    }

}
