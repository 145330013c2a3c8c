/*
 * Holds per-network ad settings as immutable data records under a sealed base. Each subclass
 * passes its own NetworkType to the base constructor, so callers can branch either on the subclass
 * or on the stored type value.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.NetworkType

sealed class AdNetworkConfig(val type: NetworkType) {
    abstract val id: String

    /**
     * appOpenTemplateId is the only parameter with a default, so it can be left out.
     * headerNetworkId is also nullable but has no default, so callers must pass it, even as null.
     */
    data class DFP(
            override val id: String,
            val adUnitId: String,
            val bannerRotationDelay: Int,
            val appOpenTemplateId: String? = null,
            val headerNetworkId: String?,
            val attachAdId: Boolean,
            val attachLocation: Boolean
    ) : AdNetworkConfig(NetworkType.DFP)

    data class MLN(
            override val id: String,
            val requestUrl: String,
            val clickUrl: String,
            val impressionUrl: String,
            val bannerRotationDelay: Int
    ) : AdNetworkConfig(NetworkType.MLN)

    data class Vast(
            override val id: String,
            val url: String,
            val headerNetworkId: String?
    ) : AdNetworkConfig(NetworkType.VAST)

    /**
     * Keys and values are plain strings with no checks, so an empty map is a valid configuration.
     */
    data class Nativo(
            override val id: String,
            val sectionUrls: Map<String, String>
    ) : AdNetworkConfig(NetworkType.NATIVO)

    data class Facebook(
            override val id: String,
            val placement: String
    ) : AdNetworkConfig(NetworkType.FACEBOOK)
}
