package com.obdaro.android.mln.ads.headerbid

/**
 * A header bidding network: it bids on ad requests before the mediated networks are asked.
 */
interface HeaderNetwork
