package com.obdaro.android.mln.ads.headerbid.a9

/**
 * An A9 bid request that ended without a bid; the message is the SDK's error.
 */
class NoSuchBidException(message: String) : Exception(message)
