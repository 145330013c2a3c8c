package com.obdaro.android.mln.ads.networks.dfp

import com.google.android.gms.ads.AdRequest

/**
 * A DFP request that failed for a reason other than an empty fill.
 */
class DFPAdRequestException private constructor(val errorCode: Int, message: String) : Exception(message) {

    companion object {
        /**
         * Null for [AdRequest.ERROR_CODE_NO_FILL]: no ad is an empty result, not an error, so the
         * network stays in later waterfalls.
         */
        @JvmStatic
        fun fromCode(errorCode: Int): DFPAdRequestException? = when (errorCode) {
            AdRequest.ERROR_CODE_NO_FILL -> null
            // Every code except no-fill gives an exception. A code without its own case here gets
            // a message naming the code.
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> DFPAdRequestException(errorCode, "DFP internal error")
            AdRequest.ERROR_CODE_INVALID_REQUEST -> DFPAdRequestException(errorCode, "DFP invalid request")
            AdRequest.ERROR_CODE_NETWORK_ERROR -> DFPAdRequestException(errorCode, "DFP network error")
            else -> DFPAdRequestException(errorCode, "DFP error code $errorCode")
        }
    }
}
