package com.obdaro.ads.config.constants

/**
 * Names of Networks used to configure.
 */
enum class NetworkType {
    /**
     * Constants carry no parse method, so names are matched elsewhere.
     */
    DFP,
    MLN,
    FACEBOOK,
    VAST,
    NATIVO
}
