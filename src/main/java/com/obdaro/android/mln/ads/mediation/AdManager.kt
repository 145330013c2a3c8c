/*
 * Builds ad networks from configuration through registered factories, then assembles per-slot
 * mediators from them. At construction, header-bidding networks are created first, and the
 * finished header map is passed to every ad network factory, so header networks must exist before
 * ad networks. Each create*Mediator call reads the slot's network order, keeps the networks of the
 * required kind that produce a request, and wraps those requests with merged targeting in an
 * AdMediator. A missing factory either throws or is logged and skipped, depending on throwOnError.
 */
package com.obdaro.android.mln.ads.mediation

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.HeaderNetworkType
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.ads.headerbid.HeaderNetwork
import kotlin.jvm.JvmStatic
import timber.log.Timber

/**
 * The companion create functions never pass baseNetworks, so it is empty for managers built
 * through them.
 */
class AdManager private constructor(
    val adConfiguration: AdConfiguration,
    managerConfig: Config,
    baseNetworks: Map<String, AdNetwork> = emptyMap()
) {

    /**
     * Must stay declared above headerNetworks and adNetworks, because property initializers run in
     * declaration order; declared below them, it would still be false while they are built.
     */
    private val throwOnError = managerConfig.throwOnError

    /**
     * Keyed by config id. A config whose type has no registered factory yields null and is dropped
     * when not throwing. With duplicate ids, toMap keeps the last pair.
     */
    private val headerNetworks = adConfiguration.headerNetworks.values.mapNotNull { conf ->
        (managerConfig.headerFactories[conf.type]?.createHeaderNetwork(conf))?.let { header ->
            Timber.d("Created header network for %s : %s", conf.id, header)
            conf.id to header
        } ?: run {
            if (throwOnError) throw IllegalStateException("No Factory found to create header network for config $conf")
            else Timber.e("No Factory found to create header network for config $conf")
            null
        }
    }.toMap()

    /**
     * On a key clash between baseNetworks and a configured network, the configured one wins
     * because it is the right operand of +.
     */
    private val adNetworks =
        baseNetworks + adConfiguration.adNetworks.values.mapNotNull { conf: AdNetworkConfig ->
            (managerConfig.networkFactories[conf.type]?.createNetwork(conf, headerNetworks))?.let { ad ->
                Timber.d("Created ad network for %s : %s", conf.id, ad)
                conf.id to ad
            } ?: run {
                if (throwOnError) throw IllegalStateException("No Factory found to create network " + conf.id + " of type " + conf.type + " for config " + conf)
                else Timber.e("No Factory found to create network " + conf.id + " of type " + conf.type + " for config " + conf)
                null
            }
        }.toMap()

    init {
        Timber.i("Created AdManager with ${adNetworks.size} networks: ${adNetworks.keys} (header bidding ${headerNetworks.keys})")
    }

    interface NetworkFactory {
        fun createNetwork(
            networkConfig: AdNetworkConfig,
            headerNetworks: Map<String, HeaderNetwork>
        ): AdNetwork
    }

    interface HeaderNetworkFactory {
        fun createHeaderNetwork(headerConfig: HeaderNetworkConfig): HeaderNetwork
    }

    data class Config(
        val headerFactories: MutableMap<HeaderNetworkType, HeaderNetworkFactory> = mutableMapOf(),
        val networkFactories: MutableMap<NetworkType, NetworkFactory> = mutableMapOf(),
        var throwOnError: Boolean = false,
    )

    companion object {

        @JvmStatic
        fun create(adConfiguration: AdConfiguration, config: Config): AdManager =
            AdManager(adConfiguration, config)

        /**
         * The block runs on a fresh Config, so factories and throwOnError are set inside it before
         * construction.
         */
        fun create(adConfiguration: AdConfiguration, block: Config.() -> Unit): AdManager =
            AdManager(adConfiguration, Config().apply(block))
    }

    fun createNativeMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.AppOpen> {
        return mediate<AdNetwork.AppOpen, AdResponse.AppOpen, AdRequest<AdResponse.AppOpen>>(
            contextId,
            SlotId.NATIVE,
            targeting
        ) { network, ctxId -> network.createAppOpenRequest(ctxId) }
    }

    /**
     * Uses SlotId.NATIVE like createNativeMediator, so both read the same slot's network order and
     * targeting.
     */
    fun createStreamMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.Stream> {
        return mediate<AdNetwork.Stream, AdResponse.Stream, AdRequest<AdResponse.Stream>>(
            contextId,
            SlotId.NATIVE,
            targeting
        ) { network, ctxId -> network.createStreamRequest(ctxId) }
    }

    fun createBannerMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.Banner> {
        return mediate<AdNetwork.Banner, AdResponse.Banner, AdRequest<AdResponse.Banner>>(
            contextId,
            SlotId.BANNER,
            targeting
        ) { network, ctxId -> network.createBannerRequest(ctxId) }
    }

    fun createVideoMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.Video> {
        return mediate<AdNetwork.Video, AdResponse.Video, AdRequest<AdResponse.Video>>(
            contextId,
            SlotId.VIDEO_PLAY,
            targeting
        ) { network, ctxId -> network.createVideoAdRequest(ctxId) }
    }

    fun createRectangleMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.Rectangle> {
        return mediate<AdNetwork.Rectangle, AdResponse.Rectangle, AdRequest<AdResponse.Rectangle>>(
            contextId,
            SlotId.RECTANGLE,
            targeting
        ) { network, ctxId ->
            network.createRectangleAdRequest(ctxId)
        }
    }

    // Builds the request waterfall in the slot's configured network order, skipping networks of the wrong kind
    // and networks that return no request.
    private inline fun <reified NET : AdNetwork, AD : Any, REQ : AdRequest<AD>> mediate(
        contextId: ContextId,
        slotId: SlotId,
        targeting: AdTargeting,
        crossinline create: (NET, ContextId) -> REQ?
    ): AdMediator<AD> {
        val slotConfig = adConfiguration.getSlotConfiguration(contextId, slotId)

        // The safe cast drops ids missing from adNetworks and networks that are not NET; reified
        // makes the check real at runtime. Example: order [a, b, c], where a is only a Banner, b
        // is absent and c is a Stream, gives only c for a stream mediator.
        val requests = slotConfig.networkOrder.asSequence()
            .mapNotNull { adNetworks[it.id] as? NET }
            .mapNotNull { network ->
                create(network, contextId).also {
                    // A null request means the network declined this ad kind; it is logged and
                    // removed by mapNotNull.
                    if (it != null) Timber.d("Created %s request for contextId = %s from network %s", NET::class.java.simpleName, contextId, network)
                    else Timber.w("AdNetwork %s doesn't support %s ads for contextId %s", network, NET::class.java.simpleName, contextId)
                }
            }.toList()

        // Requests keep the slot's configured order. The caller's targeting is copied with the
        // slot targeting added to its advice, so the passed-in object is left as it was.
        return AdMediator(
            requests,
            targeting.copy(advice = targeting.advice + slotConfig.targeting)
        ).also {
            Timber.i("Created %s mediator for contextId %s slotId %s", NET::class.java.simpleName, contextId, slotId)
        }
    }
}
