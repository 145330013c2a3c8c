/*
 * Holds styled text as stream data, with optional color and size overrides where null means none
 * was given.
 */
package com.obdaro.android.mln.app.fragment.pushsettings.text

import android.support.annotation.DimenRes
import android.text.SpannableString

import com.ixrotor.android.mln.streams.adapter.StreamData

import java.util.Random

data class TextData(
        val text: SpannableString,
        val textColor: Int? = null,
        val backgroundColor: Int? = null,
        @DimenRes val textSize: Int? = null
) : StreamData {

    /**
     * A random int is appended, so equal texts still get distinct ids.
     */
    override val id: String = "${text}.${Random().nextInt()}"

}
