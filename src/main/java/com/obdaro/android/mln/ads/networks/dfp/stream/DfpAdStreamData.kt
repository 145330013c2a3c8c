/*
 * Wraps a native content ad with its stream id and image URL as one stream item, and reports
 * whether that item spans wide.
 */
package com.obdaro.android.mln.ads.networks.dfp.stream

import com.google.android.gms.ads.formats.NativeContentAd
import com.ixrotor.android.mln.streams.adapter.StreamData

data class DfpAdStreamData(
        val nativeAd: NativeContentAd,
        override val id: String,
        private val isWide: Boolean,
        val imageUrl: String
) : StreamData, StreamData.Spannable {
    override fun isWide() = isWide
}
