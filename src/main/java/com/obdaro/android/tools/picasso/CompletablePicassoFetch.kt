package com.obdaro.android.tools.picasso

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import rx.Completable

/**
 * Loads an image into Picasso's caches without showing it, so a later display is immediate.
 */
object CompletablePicassoFetch {

    /**
     * Completes once the image is cached and fails if it can't be loaded. Each subscription
     * fetches again (a cached image completes at once).
     */
    @JvmStatic
    fun fetch(url: String): Completable = Completable.fromEmitter { emitter ->
        Picasso.get().load(url).fetch(object : Callback {
            // Unsubscribing doesn't cancel the fetch. It still runs and fills the cache.
            override fun onSuccess() = emitter.onCompleted()

            // A failed load fails the Completable with Picasso's exception.
            override fun onError(e: Exception) = emitter.onError(e)
        })
    }
}
