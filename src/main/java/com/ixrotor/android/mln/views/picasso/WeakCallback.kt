package com.ixrotor.android.mln.views.picasso

import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.squareup.picasso.Callback

/**
 * Passes Picasso's result on to a callback it holds weakly, so a pending load keeps neither the
 * callback nor what it belongs to alive.
 */
class WeakCallback(callback: Callback) : Callback {

    /**
     * Once the callback has been collected, Picasso's results are dropped without notice.
     */
    private val callback by WeakRef(callback)

    override fun onSuccess() {
        callback?.onSuccess()
    }

    override fun onError(e: Exception) {
        callback?.onError(e)
    }
}
