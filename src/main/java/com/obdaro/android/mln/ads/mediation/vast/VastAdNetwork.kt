/*
 * Builds VAST video ad requests from a tag URL, optionally paired with an A9 header network for
 * bidding. The nested Factory turns a Vast config into this network by looking up its header
 * network id in the supplied map, and it throws for any other config type. Once built, the network
 * returns a request only for the MEDIA context and null for every other context.
 */
package com.obdaro.android.mln.ads.mediation.vast

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.headerbid.HeaderNetwork
import com.obdaro.android.mln.ads.headerbid.a9.A9HeaderNetwork
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdNetwork
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.networks.vast.AdTag
import timber.log.Timber

class VastAdNetwork(
        tagUrl: String,
        private val a9: A9HeaderNetwork?
) : AdNetwork.Video {
    class Factory : AdManager.NetworkFactory {
        override fun createNetwork(
                networkConfig: AdNetworkConfig,
                headerNetworks: Map<String, HeaderNetwork>
        ): AdNetwork = when (networkConfig) {
            is AdNetworkConfig.Vast -> {
                // A missing id, an id absent from the map, or a header network that is not an
                // A9HeaderNetwork all give null, so the network is built without A9.
                val network = networkConfig
                        .headerNetworkId
                        ?.let(headerNetworks::get)
                        ?.let { it as? A9HeaderNetwork }
                VastAdNetwork(networkConfig.url, network)
            }
            else -> error(
                    "Unable to create VAST network from config $networkConfig"
            )
        }
    }

    /**
     * The tag is parsed once here and shared by every request this network creates.
     */
    private val adTag = AdTag(tagUrl)

    override fun createVideoAdRequest(contextId: ContextId): AdRequest.Video? =
            when (contextId) {
                ContextId.MEDIA -> VastAdRequest(adTag, a9)
                else -> {
                    // Other contexts get no pre-roll, so callers must handle the null result.
                    Timber.d("Unable to create PreRoll request for context $contextId")
                    null
                }
            }
}
