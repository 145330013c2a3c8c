/*
 * Builds a SlotConfiguration for one slot from its raw JSON entry, resolving it against
 * caller-supplied networks. parse keeps the listed networks in order, merges base targeting from
 * AdTargeting.createBase with the entry's own targeting, and picks a TypedSlotSettings by slot id:
 * NativeData for NATIVE, EmptySlotSettings for every other slot. The chosen implementation
 * produces the NativeSlot or OtherSlot, while a settings parse failure makes parse return null.
 */
package com.obdaro.ads.config.data

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.SlotConfiguration
import com.obdaro.ads.config.constants.AdTargeting
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import com.google.gson.annotations.Expose
import java.util.logging.Level

internal data class SlotConfigData(
    @Expose val networkOrder: List<String>?,
    @Expose val targeting: Map<String?, String?>?,
    @Expose val settings: JsonElement?
) {

    fun parse(
        context: JsonDeserializationContext,
        contextId: ContextId, slotId: SlotId,
        networks: Map<String, AdNetworkConfig>
    ) : SlotConfiguration? {
        // Ids missing from networks are dropped and the rest keep their order, e.g. ["x","y","z"]
        // with only x and z known gives [x, z]. A null networkOrder gives an empty list.
        val orderedNetworks = networkOrder
            ?.mapNotNull { networkId ->
                networks[networkId]
            } ?: emptyList()

        // With map plus, right-hand entries win on equal keys, so the entry's own targeting
        // overrides base values; pairs with a null key or value are removed first.
        val combinedTargeting = AdTargeting.createBase(contextId, slotId) +
                (targeting?.filterNotNull() ?: emptyMap())

        val typedSettings: TypedSlotSettings? = try {
            when(slotId) {
                // Missing or JSON-null settings skip deserialization and fall back to the defaults
                // of NativeData(null).
                SlotId.NATIVE -> if (settings != null && settings != JsonNull.INSTANCE) {
                    context.deserialize<NativeData>(settings, NativeData::class.java)
                } else {
                    NativeData(null)
                }
                else -> EmptySlotSettings
            }
        } catch(e: JsonParseException) {
            logger.log(Level.INFO, "Unable to parse slot settings $settings", e)
            null
        }

        return typedSettings?.create(orderedNetworks, combinedTargeting)
    }

    data class NativeData(
        @Expose val phone: PhoneData?
    ) : TypedSlotSettings {
        override fun create(networks: List<AdNetworkConfig>, targeting: Map<String, String>): SlotConfiguration {
            return SlotConfiguration.NativeSlot(
                networkOrder = networks,
                targeting = targeting,
                minimumSpacing = phone?.minimumSpacing ?: 3,
                firstPlacement = phone?.firstPlacement ?: 2
            )
        }

        data class PhoneData(
            @Expose val minimumSpacing: Int?,
            @Expose val firstPlacement: Int?
        )
    }

    private object EmptySlotSettings : TypedSlotSettings {
        override fun create(networks: List<AdNetworkConfig>, targeting: Map<String, String>): SlotConfiguration {
            return SlotConfiguration.OtherSlot(
                networkOrder = networks,
                targeting = targeting
            )
        }
    }

    private interface TypedSlotSettings {
        fun create(networks: List<AdNetworkConfig>, targeting: Map<String, String>) : SlotConfiguration
    }
}
