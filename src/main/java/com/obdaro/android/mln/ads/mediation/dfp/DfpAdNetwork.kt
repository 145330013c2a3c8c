/*
 * Builds Google Mobile Ads publisher requests for one configured ad unit, handing out banner,
 * app-open, stream or rectangle request objects only for the page contexts each format accepts.
 * Factory turns a network config into a DfpAdNetwork: it reads app settings into an Advice, looks
 * up an optional A9 header network, and wraps both in a RequestBuilder. Every request object
 * shares that RequestBuilder. The builder returns an rx Single of PublisherAdRequest, which may
 * first wait for the user id or an A9 builder, and then adds the fixed and per-request custom
 * targeting.
 */
package com.obdaro.android.mln.ads.mediation.dfp

import android.content.Context

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.ContextId.APP_OPEN
import com.obdaro.ads.config.constants.ContextId.ARTICLE
import com.obdaro.ads.config.constants.ContextId.CATEGORY
import com.obdaro.ads.config.constants.ContextId.FRONT_PAGE
import com.obdaro.ads.config.constants.ContextId.MEDIA
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.ads.headerbid.HeaderNetwork
import com.obdaro.android.mln.ads.headerbid.a9.A9HeaderNetwork
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdNetwork
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.mediation.SegmentationManager
import com.obdaro.android.mln.application.user.UserID
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.util.RxDataUtils
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdRequest.Builder
import com.google.common.base.CharMatcher

import rx.Single

import timber.log.Timber

/**
 * Unsupported contexts get null and a debug log instead of an exception, so callers must handle a
 * missing request.
 */
class DfpAdNetwork(
    private val adUnitId: String,
    private val templateId: String?,
    private val rotationDelay: Int,
    private val requestBuilder: RequestBuilder
) : AdNetwork.Banner, AdNetwork.AppOpen, AdNetwork.Stream,
    AdNetwork.Rectangle {

    /**
     * Banners are refused only for APP_OPEN and MEDIA, so any other context, including any added
     * to ContextId later, gets a banner request.
     */
    override fun createBannerRequest(contextId: ContextId): AdRequest.Banner? {
        return when (contextId) {
            APP_OPEN, MEDIA -> {
                Timber.d("Unable to create banner request for %s", contextId)
                null
            }
            else -> {
                // rotationDelay goes only to banner requests; the other formats are built without
                // it.
                return DfpBannerRequest(
                    adUnitId,
                    requestBuilder,
                    rotationDelay
                )
            }
        }
    }

    override fun createAppOpenRequest(contextId: ContextId): AdRequest.AppOpen? {
        // Both conditions must hold, so a config with no appOpenTemplateId yields null even for
        // APP_OPEN.
        return if (templateId != null && contextId == APP_OPEN) {
            DfpAppOpenRequest(
                adUnitId,
                requestBuilder,
                templateId
            )
        } else {
            Timber.d("Unable to create app open request for %s", contextId)
            null
        }
    }

    override fun createStreamRequest(contextId: ContextId): AdRequest.Stream? {
        return when (contextId) {
            CATEGORY, FRONT_PAGE -> DfpStreamAdRequest(adUnitId, requestBuilder)
            else -> {
                Timber.d("Unable to create stream ad request for %s", contextId)
                null
            }
        }
    }

    override fun createRectangleAdRequest(contextId: ContextId): AdRequest.Rectangle? {
        return when (contextId) {
            ARTICLE -> DfpRectangleRequest(adUnitId, requestBuilder)
            else -> {
                Timber.d("Unable to create rectangle request for %s", contextId)
                null
            }
        }
    }

    /**
     * Settings are read on every createNetwork call, so each network gets the values current at
     * that moment.
     */
    class Factory(
        private val settings: SettingRetriever
    ) : AdManager.NetworkFactory {

        override fun createNetwork(
            networkConfig: AdNetworkConfig,
            headerNetworks: Map<String, HeaderNetwork>
        ): AdNetwork {
            // Any config that is not the DFP variant fails here, rather than producing a network
            // with the wrong fields.
            val dfp: AdNetworkConfig.DFP = networkConfig as? AdNetworkConfig.DFP
                ?: throw IllegalStateException("Unable to create DFP network from config $networkConfig")
            // The A/B segmentation flag counts as off when the setting is missing.
            val useNcSegmentation: Boolean = settings
                .getSettingForKey("SETTING_NC_AB_SEG", RxDataUtils.STRING_AS_BOOLEAN)
                .or(false)
            val segmentationManager = SegmentationManager(useNcSegmentation)
            // Missing settings fall back to "Unknown", so the targeting keys added in buildRequest
            // always have a value.
            val dma = settings.getSettingForKey("DMA").or(Advice.UNKNOWN_VALUE)
            val postalCode = settings.getSettingForKey("DEFAULT_ZIPCODE").or(Advice.UNKNOWN_VALUE)
            val appName = settings.getSettingForKey("name").or(Advice.UNKNOWN_VALUE)
            val appId = settings.getSettingForKey("id").or(Advice.UNKNOWN_VALUE)
            // Segments are computed once, here, and then reused by every request this network
            // builds.
            val segmentations = segmentationManager.getSegments()
            val advice = Advice(dma, postalCode, appName, appId, segmentations)
            // The result is null when there is no headerNetworkId or no map entry for it. The safe
            // cast at 111 also turns a non-A9 header network into null.
            val headerNetwork = dfp.headerNetworkId?.let { headerNetworks[it] }
            val a9Network = headerNetwork as? A9HeaderNetwork
            Timber.v("Creating DFP network for adunitId ${dfp.id} with a9 network $a9Network")
            val builder = RequestBuilder(
                dfp.attachAdId, dfp.attachLocation, advice, a9Network
            )
            return DfpAdNetwork(
                dfp.adUnitId, dfp.appOpenTemplateId, dfp.bannerRotationDelay, builder
            )
        }
    }

    /**
     * Creates [PublisherAdRequest]s for the various ad types.
     */
    class RequestBuilder(
        private val attachAdId: Boolean,
        private val attachLocation: Boolean,
        private val advice: Advice,
        private val a9: A9HeaderNetwork?
    ) {
        /**
         * With attachAdId set, the request is built only after UserID.resolveId emits. Otherwise
         * defer builds a fresh Builder on each subscription instead of once at call time.
         */
        fun createRequest(context: Context, targeting: AdTargeting): Single<PublisherAdRequest> {
            return if (attachAdId) {
                UserID.resolveId(
                    context, true
                ).map { userId ->
                    buildRequest(
                        Builder(), advice, targeting, userId
                    )
                }
            } else {
                Single.defer {
                    Single.just(
                        buildRequest(
                            Builder(), advice, targeting, null
                        )
                    )
                }
            }
        }

        fun createRequestWithA9(
            slotId: SlotId,
            adSize: AdSize,
            context: Context,
            targeting: AdTargeting
        ): Single<PublisherAdRequest> {
            // Without an A9 network this falls back to an empty Builder, created anew on each
            // subscription.
            val requestBuilderSingleObservable: Single<Builder> = a9?.createDfpRequest(
                context, adSize, slotId
            ) ?: Single.defer<Builder> { Single.just(Builder()) }
            return if (attachAdId) {
                // zip waits for both the user id and the builder. If either source fails, the
                // returned Single fails.
                Single.zip(
                    UserID.resolveId(
                        context, true
                    ),
                    requestBuilderSingleObservable,
                    { userId, builder ->
                        buildRequest(
                            builder, advice, targeting, userId
                        )
                    })
            } else {
                // Without attachAdId, uuid keeps its null default, so no user-id key is added.
                requestBuilderSingleObservable.map { builder: Builder ->
                    buildRequest(
                        builder, advice, targeting
                    )
                }
            }
        }

        private fun buildRequest(
            builder: Builder,
            advice: Advice,
            targeting: AdTargeting,
            uuid: String? = null
        ): PublisherAdRequest {
            // Add the advice, this is common across ContextId's
            uuid?.let {
                // The user id is sent under the "maid" key only when one was resolved.
                builder.addCustomTargeting(
                    GOOGLE_USER_AD_KEY, it
                )
            }
            // Latitude and longitude keys are added only when the flag is set and the targeting
            // carries a location.
            if (attachLocation) {
                targeting.location?.let { l ->
                    builder.addCustomTargeting(
                        LATITUDE_KEY, java.lang.Double.toString(l.latitude)
                    )
                    builder.addCustomTargeting(
                        LONGITUDE_KEY, java.lang.Double.toString(l.longitude)
                    )
                }
            }
            builder.addCustomTargeting(DMA_KEY, advice.appDMA)
            builder.addCustomTargeting(POSTAL_CODE_KEY, advice.postalCode)
            builder.addCustomTargeting(APP_NAME_KEY, advice.appName)
            builder.addCustomTargeting(APP_ID_KEY, advice.appId)
            // Category names are sanitized first. For example, "Sports & Rec" loses the "&" to
            // become "Sports  Rec", and then its two spaces turn into "Sports__Rec".
            builder.addCustomTargeting(
                CATEGORY_NAME, sanitize(targeting.categoryName)
            )
            builder.addCustomTargeting(
                SUBCATEGORY_NAME, sanitize(targeting.subcategoryName)
            )
            builder.setLocation(targeting.location)
            // Segment keys and values are added after the fixed keys, and the caller's own
            // targeting.advice pairs are added last.
            advice.segments.forEach { seg ->
                builder.addCustomTargeting(seg.key, seg.value)
            }
            targeting.contentUrl?.let { builder.setContentUrl(it) }
            targeting.advice.forEach { (k, v) -> builder.addCustomTargeting(k, v) }
            // The builder is consumed here, so each Builder passed in should be used for one
            // request only.
            return builder.build()
        }

        companion object {
            /**
             * These strings are the custom targeting key names attached to every request.
             */
            private const val GOOGLE_USER_AD_KEY = "maid"
            private const val LATITUDE_KEY = "lat"
            private const val LONGITUDE_KEY = "long"
            private const val DMA_KEY = "appDMA"
            private const val POSTAL_CODE_KEY = "postalCode"
            private const val APP_NAME_KEY = "appName"
            private const val APP_ID_KEY = "appId"
            private const val CATEGORY_NAME = "category"
            private const val SUBCATEGORY_NAME = "subcategory"

            // Keeps letters, digits and whitespace, then turns whitespace into underscores
            private fun sanitize(text: String): String {
                // Each whitespace character becomes its own underscore, so runs are not collapsed.
                // An empty or all-symbol input returns an empty string.
                return CharMatcher.WHITESPACE.replaceFrom(
                    CharMatcher.JAVA_LETTER_OR_DIGIT.or(CharMatcher.WHITESPACE)
                        .retainFrom(text),
                    '_'
                )
            }
        }
    }

    /**
     * Per-app values read once by Factory and shared by every request built from the same
     * RequestBuilder.
     */
    data class Advice(
        val appDMA: String,
        val postalCode: String,
        val appName: String,
        val appId: String,
        val segments: List<SegmentationManager.Segment>
    ) {
        companion object {
            /**
             * Placeholder used by Factory when DMA, postal code, app name or app id is missing
             * from settings.
             */
            const val UNKNOWN_VALUE = "Unknown"
        }
    }
}
