/*
 * Turns one ad network entry from configuration JSON into an AdNetworkConfig. parse checks the
 * type name and id, picks a typed data class by NetworkType, has the Gson context deserialize the
 * raw config section into it, and then asks that object to build the config. The header-bid map is
 * passed along so that header network ids can be checked. Each failure is logged at INFO and
 * returns null rather than throwing.
 */
package com.obdaro.ads.config.data

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.constants.NetworkType
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.logging.Level.INFO

data class AdNetworkData(
        @Expose val id: String?,
        @Expose val type: String?,
        @Expose val config: JsonElement?
) {
    fun parse(context: JsonDeserializationContext, headerBidConfig: Map<String, HeaderNetworkConfig>): AdNetworkConfig? {
        // valueOf needs an exact, case-sensitive match with an enum name. An unknown name such as
        // "dfp" throws IllegalArgumentException, which is mapped to null here, so it is treated
        // the same as a missing type.
        val networkType = try {
            type?.let { NetworkType.valueOf(it) }
        } catch (ile: IllegalArgumentException) {
            null
        }

        if (networkType == null || id == null) {
            logger.log(INFO, "Unable to create network config without networkType($type) and id($id)")
            return null
        }

        // A valid type and id are not enough on their own, because every typed data class needs
        // its own config section to read from.
        if(config == null) {
            logger.log(INFO, "Unable to create network config for type $type without a config section")
            return null
        }

        val networkData: TypedNetworkData? = try {
            when (networkType) {
                NetworkType.DFP -> context.deserialize(config, DfpData::class.java)
                NetworkType.MLN -> context.deserialize(config, MlnData::class.java)
                NetworkType.FACEBOOK -> context.deserialize(config, FacebookData::class.java)
                NetworkType.VAST -> context.deserialize(config, VastData::class.java)
                NetworkType.NATIVO -> context.deserialize(config, NativoData::class.java)
            }
        } catch (jpe: JsonParseException) {
            // A malformed config section is swallowed here, so the caller gets null instead of a
            // propagated JsonParseException.
            logger.log(INFO, "Failed to parse config $config", jpe)
            null
        }

        // A null here can come from two sources: deserialization failed, or the typed data lacked
        // a required field. Both cases end in the same log line.
        return networkData?.createConfig(id, headerBidConfig) ?: run {
            logger.log(INFO, "Unable to create network config for type $networkType (data $networkData)")
            null
        }
    }

    /**
     * Each data class below implements this interface, so parse can build a config without knowing
     * which network type it handled.
     */
    private interface TypedNetworkData {
        fun createConfig(id: String, headerNetworks: Map<String, HeaderNetworkConfig>): AdNetworkConfig?
    }

    /**
     * JSON "id" inside the config section maps to adUnitId, which is separate from the outer entry
     * id.
     */
    data class DfpData(@Expose @SerializedName("id") val adUnitId: String?,
                       @Expose val appOpenTemplateId: String?,
                       @Expose val bannerRotationDelay: Int?,
                       @Expose val headerNetworkId: String?,
                       @Expose val attachAdId: Boolean?,
                       @Expose val attachLocation: Boolean?) : TypedNetworkData {
        override fun createConfig(id: String, headerNetworks: Map<String, HeaderNetworkConfig>): AdNetworkConfig? {
            // adUnitId is required. Rotation delay defaults to 30 and both attach flags default to
            // false. headerNetworkId survives only if it is a key of headerNetworks; an unknown id
            // becomes null, but the DFP config is still built.
            return adUnitId?.let { adUnitId ->
                AdNetworkConfig.DFP(id,
                        adUnitId,
                        bannerRotationDelay ?: 30,
                        appOpenTemplateId,
                        headerNetworkId?.takeIf(headerNetworks::containsKey),
                        attachAdId ?: false,
                        attachLocation ?: false)
            }
        }
    }

    data class MlnData(@Expose val requestUrl: String?,
                       @Expose val clickUrl: String?,
                       @Expose val impressionUrl: String?,
                       @Expose val bannerRotationDelay: Int?) : TypedNetworkData {
        override fun createConfig(id: String, headerNetworks: Map<String, HeaderNetworkConfig>): AdNetworkConfig? {
            // All three URLs are required. If any one is missing, the whole network is dropped.
            return if (requestUrl != null && clickUrl != null && impressionUrl != null) AdNetworkConfig.MLN(
                    id = id,
                    requestUrl = requestUrl,
                    clickUrl = clickUrl,
                    impressionUrl = impressionUrl,
                    bannerRotationDelay = bannerRotationDelay ?: 30
            ) else null
        }
    }

    data class FacebookData(@Expose val placement: String?) : TypedNetworkData {
        override fun createConfig(id: String, headerNetworks: Map<String, HeaderNetworkConfig>): AdNetworkConfig? {
            return placement?.let { placement -> AdNetworkConfig.Facebook(id, placement) }
        }
    }

    data class VastData(@Expose val url: String?, @Expose val headerNetworkId: String?) : TypedNetworkData {
        override fun createConfig(id: String, headerNetworks: Map<String, HeaderNetworkConfig>): AdNetworkConfig? {
            // The URL is required, and headerNetworkId is checked against headerNetworks in the
            // same way as in DfpData.
            return url?.let {
                AdNetworkConfig.Vast(id, url, headerNetworkId?.takeIf(headerNetworks::containsKey))
            }
        }
    }

    data class NativoData(@Expose val sectionUrls: SectionUrls?) : TypedNetworkData {

        override fun createConfig(id: String, headerNetworks: Map<String, HeaderNetworkConfig>): AdNetworkConfig? {
            // A null map makes the check false, so a missing or empty android map both yield null
            // and no Nativo config is built.
            val platformUrls = sectionUrls?.android.takeIf { it?.isNotEmpty() ?: false }
            return platformUrls?.let {
                AdNetworkConfig.Nativo(id, it.filterNotNull())
            }
        }

        data class SectionUrls(@Expose val android: Map<String, String>?)
    }
}
