/*
 * Turns one Gson-read header network entry into a HeaderNetworkConfig, logging at INFO and
 * returning null whenever a step fails. parse resolves the type string to a HeaderNetworkType and
 * requires an id and a config element. It then deserializes config through the supplied context
 * into that type's data class and asks it for the final config through TypedHeaderNetworkData. For
 * A9, DeviceA9Data reads the android section's platform_uuid and slot map.
 */
package com.obdaro.ads.config.data

import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.constants.HeaderNetworkType
import com.obdaro.ads.config.constants.SlotId
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.annotations.Expose
import java.util.logging.Level

internal data class HeaderNetworkData(
    @Expose val id: String?,
    @Expose val type: String?,
    @Expose val config: JsonElement?
) {

    fun parse(context: JsonDeserializationContext) : HeaderNetworkConfig? {
        // Enum valueOf is case-sensitive and throws for unknown names, so a type of "a9" or "X"
        // becomes null here rather than failing the whole parse.
        val networkType = try {
            type?.let { HeaderNetworkType.valueOf(type) }
        } catch (e: IllegalArgumentException) {
            null
        }

        if(networkType != null && id != null) {
            if(config == null) {
                logger.log(Level.INFO, "Unable to create header network without a config section")
                return null
            }

            val networkData = try {
                // As an expression over the enum this when must be exhaustive, so each new
                // HeaderNetworkType constant needs a branch here.
                when (networkType) {
                    HeaderNetworkType.A9 -> context.deserialize<DeviceA9Data>(config, DeviceA9Data::class.java)
                }
            } catch(e: JsonParseException) {
                logger.log(Level.INFO, "Failed to parse config $config", e)
                null
            }

            // A parse failure (null networkData) and a null from createConfig both end up in the
            // same log line below.
            val networkConfig = networkData?.createConfig(id)
            if (networkConfig == null) {
                logger.log(Level.INFO, "Unable to create network config for type $networkType ($this)")
            }
            return networkConfig
        } else {
            logger.log(Level.INFO, "Unable to create header network config without networkType($type) and id($id)")
            return null
        }
    }

    data class DeviceA9Data(
        @Expose val android: A9Data?
    ) : TypedHeaderNetworkData {

        override fun createConfig(id: String): HeaderNetworkConfig? {
            // The return inside the inner let exits createConfig directly. Reaching the log means
            // platform_uuid was present but slots were absent, or no slot name gave a non-null
            // SlotId. A null android section or platform_uuid returns null without logging.
            return android?.platform_uuid
                          ?.let { platformId ->
                              android.slots
                                  ?.map { (slotName: String, slotUuid: String) ->
                                      SlotId.parse(slotName) to slotUuid
                                  }
                                  ?.toMap()
                                  ?.filterNotNull()
                                  ?.takeUnless { it.isEmpty() }
                                  ?.let { slots ->
                                      return HeaderNetworkConfig.A9(id, platformId, slots)
                                  }
                              logger.log(Level.INFO, "Skipping a9 header network without defined slots : $this")
                              null
                          }
        }

        data class A9Data(
            @Expose val platform_uuid: String?,
            @Expose val slots: Map<String, String>?
        )
    }

    private interface TypedHeaderNetworkData {
        fun createConfig(id: String): HeaderNetworkConfig?
    }

}
