package com.obdaro.ads.config.data

import com.google.gson.annotations.Expose

/**
 * Main Ad configuration data object.
 */
internal data class AdConfigData(
        @Expose val uploaded: String?,
        @Expose val created: String?,
        @Expose val modified: String?,
        @Expose val id: String?,
        @Expose val label: String?,
        @Expose val headerNetworks: List<HeaderNetworkData>?,
        @Expose val networks: List<AdNetworkData>?,
        @Expose val slots: Map<String, Map<String, SlotConfigData>>?)
