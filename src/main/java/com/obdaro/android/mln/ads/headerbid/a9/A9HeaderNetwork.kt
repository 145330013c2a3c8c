/*
 * Fetches Amazon A9 header bids and turns them into request parameters for Google Ad Manager
 * display ads or for video (VAST) ads. Both public request methods go through createLoader. It
 * looks up the A9 slot configured for the SlotId, builds a display or video size, and wraps the
 * SDK's callback in a Single with a three-second timeout. Every failure is turned into empty
 * parameters, so callers can always continue without a bid. The Factory must run first: it
 * registers the SDK with the platform UUID and then builds the network from the config's slot map.
 */
package com.obdaro.android.mln.ads.headerbid.a9

import android.content.Context

import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.DTBAdUtil
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.ads.headerbid.HeaderNetwork
import com.obdaro.android.mln.ads.mediation.AdManager
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

import java.util.concurrent.TimeUnit

import rx.Single
import rx.SingleSubscriber

import timber.log.Timber

class A9HeaderNetwork(private val slots: Map<SlotId, String>) : HeaderNetwork {

    /**
     * This never fails. A missing slot, a timeout or a bid failure all yield an empty builder, so
     * the ad request goes ahead without A9 targeting. A bid is converted into a builder by
     * DTBAdUtil.
     */
    fun createDfpRequest(context: Context, adSize: AdSize, slotId: SlotId): Single<PublisherAdRequest.Builder> {
        return createLoader(context, adSize.width, adSize.height, slotId)
                .map(DTBAdUtil.INSTANCE::createPublisherAdRequestBuilder)
                .onErrorReturn { PublisherAdRequest.Builder() }
    }

    /**
     * The bid is made on the player size under the VIDEO_PLAY slot. Any failure falls back to an
     * empty parameter map rather than an error.
     */
    fun createVastRequest(context: Context, playerWidth: Int, playerHeight: Int): Single<Map<String, String>> {
        return createLoader(context, playerWidth, playerHeight, SlotId.VIDEO_PLAY)
                .map(DTBAdUtil.INSTANCE::createVideoAdRequestParams)
                .onErrorReturn { mapOf<String, String>() }
    }

    /**
     * An unconfigured slotId returns an error Single, so the callers' onErrorReturn treats it like
     * a failed bid. For example, a 320x50 display slot produces DTBAdSize(320, 50, slot).
     */
    private fun createLoader(context: Context, widthPx: Int, heightPx: Int, slotId: SlotId): Single<DTBAdResponse> {
        val request: DTBAdRequest? = slots[slotId]
                ?.let { slot ->
                    // The video slot bids on a video player size, the others on a display size.
                    (if (slotId == SlotId.VIDEO_PLAY) DTBAdSize.DTBVideo(widthPx, heightPx, slot) else DTBAdSize(
                            widthPx,
                            heightPx,
                            slot
                    )).let { size ->
                        DTBAdRequest(context).apply { setSizes(size) }
                    }
                }
        return if (request == null) {
            Timber.v("A9 Header Network has no slot configuration for %s", slotId)
            Single.error(RuntimeException("No Configuration Found"))
        } else {
            // Single.create runs Loader on each subscription, so each subscriber starts its own
            // loadAd call. After three seconds the timeout unsubscribes, and the callbacks below
            // then skip delivery.
            Single.create(Loader(request))
                    .timeout(3, TimeUnit.SECONDS)
        }
    }

    /**
     * Adapts the SDK's callback-based loadAd to a Single and holds no state besides the request.
     */
    private class Loader(
            val request: DTBAdRequest
    ) : Single.OnSubscribe<DTBAdResponse> {
        override fun call(subscriber: SingleSubscriber<in DTBAdResponse>) {
            request.loadAd(object : DTBAdCallback {
                // Like success, a failure that arrives after the timeout has unsubscribed is
                // dropped; the error is wrapped as NoSuchBidException with the SDK error text.
                override fun onFailure(adError: AdError?) {
                    if (!subscriber.isUnsubscribed) {
                        subscriber.onError(NoSuchBidException(adError.toString()))
                    }
                }

                override fun onSuccess(response: DTBAdResponse) {
                    if (!subscriber.isUnsubscribed) {
                        subscriber.onSuccess(response)
                    }
                }
            })
        }
    }

    class Factory(
            context: Context,
            private val testMode: Boolean
    ) : AdManager.HeaderNetworkFactory {
        /**
         * Only the application context is kept, and only weakly, so the factory never holds an
         * Activity. contextRef becomes null once that context is collected.
         */
        private val contextRef: Context? by WeakRef(context.applicationContext)

        override fun createHeaderNetwork(headerConfig: HeaderNetworkConfig): HeaderNetwork {
            // A config that is not A9 throws IllegalStateException through error(), as does a
            // context that has already been collected.
            val config = headerConfig as? HeaderNetworkConfig.A9 ?: error("Unable to create a9 header network from config $headerConfig")
            val context = contextRef ?: error("Unable to initialize a9 network after context has been GCed")
            Timber.i("Initializing A9 (debug=$testMode) with platformUUID ${config.platformUuid} ${config.slots.keys}")
            // The SDK is registered with the platform UUID before any network is returned.
            // testMode turns SDK logging and testing on or off together.
            AdRegistration.getInstance(config.platformUuid, context)
            AdRegistration.enableLogging(testMode)
            AdRegistration.enableTesting(testMode)
            return A9HeaderNetwork(config.slots)
        }
    }
}
