/*
 * Models a button row as stream data whose id joins its purpose and index, with a factory that
 * builds the push-enable button from a string resource.
 */
package com.obdaro.android.mln.app.fragment.pushsettings.buttons

import android.content.Context

import com.obdaro.android.mln.R
import com.ixrotor.android.mln.streams.adapter.StreamData

data class ButtonData(val text: String, val purpose: Purpose, val index: Int) : StreamData {

    /**
     * For example, ENABLE_PUSH with index 2 gives "ENABLE_PUSH.2".
     */
    override val id: String
        get() = "${purpose.name}.$index"

    companion object {
        @JvmStatic
        fun getPushButton(context: Context, index: Int): ButtonData =
                ButtonData(context.getString(R.string.button_push_enable_text), Purpose.ENABLE_PUSH, index)
    }

    enum class Purpose {
        ENABLE_PUSH
    }
}
