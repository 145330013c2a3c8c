/*
 * Models header-network settings as a sealed hierarchy. The A9 variant pairs a platform UUID with
 * a string assigned to each SlotId.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.HeaderNetworkType
import com.obdaro.ads.config.constants.SlotId

sealed class HeaderNetworkConfig(val type: HeaderNetworkType) {
    abstract val id: String

    data class A9(
            override val id: String,
            val platformUuid: String,
            val slots: Map<SlotId, String>
    ) : HeaderNetworkConfig(HeaderNetworkType.A9)

}
