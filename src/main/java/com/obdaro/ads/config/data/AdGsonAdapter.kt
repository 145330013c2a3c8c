/*
 * Turns ad config JSON into an AdConfiguration in three dependent passes: header networks, then
 * networks parsed against them, then slots parsed against those networks. Entries whose parse
 * yields null are dropped, and missing sections become empty maps.
 */
package com.obdaro.ads.config.data

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * GSON adapter that knows how to parse the flexible ad config from json into an AdConfiguration
 */
class AdGsonAdapter : JsonDeserializer<AdConfiguration> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): AdConfiguration {
        val adConfig: AdConfigData = context.deserialize<AdConfigData>(json, AdConfigData::class.java)

        // Parse out the header network data and ad network data
        val headerConfigs = adConfig.headerNetworks?.mapNotNull { it.parse(context) }?.associateBy { it.id } ?: emptyMap()
        // Headers are built first because each network parse receives them; if ids repeat,
        // associateBy keeps the last entry.
        val networkConfigs = adConfig.networks?.mapNotNull { it.parse(context, headerConfigs) }?.associateBy { it.id } ?: emptyMap()
        // Slots are keyed by the pair of parsed context and slot ids, and keys that either parser
        // rejects are skipped.
        val slotConfigs = adConfig.slots
                ?.entries
                ?.mapNotNull { entry -> ContextId.parse(entry.key)?.let { Pair(it, entry.value) } }
                ?.flatMap { pair -> pair.second?.entries?.mapNotNull { entry -> SlotId.parse(entry.key)?.let { pair.first to it to entry.value } } ?: emptyList() }
                ?.mapNotNull { triple -> triple.second.parse(context, triple.first.first, triple.first.second, networkConfigs)?.let { triple.first to it } }
                ?.toMap() ?: emptyMap()

        return AdConfiguration(headerConfigs, networkConfigs, slotConfigs)
    }

    companion object {
        @JvmStatic
        fun adapt(builder: GsonBuilder): GsonBuilder = builder.registerTypeAdapter(AdConfiguration::class.java, AdGsonAdapter())
    }
}
