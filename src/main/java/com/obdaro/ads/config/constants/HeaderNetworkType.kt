package com.obdaro.ads.config.constants

/**
 * Names of the header bidding networks used to configure.
 */
enum class HeaderNetworkType {
    /**
     * The only header bidding network name the configuration can use.
     */
    A9
}
