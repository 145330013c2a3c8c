/*
 * Models an ad slot's settings as a closed set of variants, each giving an ordered list of network
 * configurations and string targeting pairs; only the native variant adds spacing and
 * first-placement integers.
 */
package com.obdaro.ads.config

sealed class SlotConfiguration() {

    abstract val networkOrder: List<AdNetworkConfig>
    abstract val targeting: Map<String, String>

    /**
     * Slot that doesn't support native styled ads.
     */
    data class OtherSlot(override val networkOrder: List<AdNetworkConfig>,
                         override val targeting: Map<String, String>) : SlotConfiguration()

    data class NativeSlot(override val networkOrder: List<AdNetworkConfig>,
                          override val targeting: Map<String, String>,
                          val minimumSpacing: Int,
                          val firstPlacement: Int) : SlotConfiguration()

    /**
     * Empty Slot
     */
    object EMPTY_SLOT : SlotConfiguration() {
        // Always empty, so a caller stepping through the network order finds no network to try.
        override val networkOrder: List<AdNetworkConfig>
            get() = listOf()

        override val targeting: Map<String, String>
            get() = mapOf()

    }
}
