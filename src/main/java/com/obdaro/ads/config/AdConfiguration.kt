/*
 * Fetches an ad configuration over HTTPS, parses it with Gson into maps of header networks, ad
 * networks and slot settings, and looks slots up by context and slot id. The host-based create
 * builds a URL and passes it to the URL-based create. Any fetch or parse error is logged and
 * replaced by the shared empty configuration, which isErrorConfig detects by identity.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.ads.config.data.AdGsonAdapter
import com.obdaro.ads.config.data.logger
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.google.gson.GsonBuilder
import okhttp3.HttpUrl

class AdConfiguration(
    val headerNetworks: Map<String, HeaderNetworkConfig>,
    val adNetworks: Map<String, AdNetworkConfig>,
    val slots: Map<Pair<ContextId, SlotId>, SlotConfiguration>
) {
    /**
     * A missing (context, slot) pair yields EMPTY_SLOT, never null.
     */
    fun getSlotConfiguration(contextId: ContextId, slotId: SlotId): SlotConfiguration =
        slots[contextId to slotId] ?: SlotConfiguration.EMPTY_SLOT

    companion object {
        /**
         * isErrorConfig compares by reference, so only this instance counts as the error fallback,
         * not some other empty configuration.
         */
        val EMPTY_CONFIGURATION = AdConfiguration(emptyMap(), emptyMap(), emptyMap())

        /**
         * Returns true if the configuration is the empty fallback returned when loading failed.
         *
         * boolean isErrorConfig = AdConfiguration.isErrorConfig(config);
         */
        @JvmStatic
        fun isErrorConfig(adConfiguration: AdConfiguration): Boolean =
            adConfiguration === EMPTY_CONFIGURATION

        @JvmStatic
        fun create(network: OkNetwork, host: String, appId: String): rx.Single<AdConfiguration> {
            val url = HttpUrl.Builder()
                .scheme("https")
                .host(host)
                .addPathSegments("ad_config/v3/prod")
                .addPathSegment("$appId.json")
                .build()
                .toString()
            return create(network, url)
        }

        @JvmStatic
        fun create(network: OkNetwork, url: String): rx.Single<AdConfiguration> {
            // With no arguments, excludeFieldsWithModifiers clears Gson's default skipping of
            // transient and static fields.
            val gson = AdGsonAdapter.adapt(GsonBuilder().excludeFieldsWithModifiers()).create()
            // Because onErrorReturn swaps any error for EMPTY_CONFIGURATION, the returned Single
            // never signals an error.
            return network.getUrl(url)
                .compose(OkUtil.responseAsType(gson, AdConfiguration::class.java))
                .toSingle()
                .doOnError { e ->
                    logger.log(java.util.logging.Level.SEVERE, "Failed when attempting to parse ad config at url $url", e)
                }
                .onErrorReturn { EMPTY_CONFIGURATION }
        }
    }
}
