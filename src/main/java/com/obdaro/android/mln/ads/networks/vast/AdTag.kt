package com.obdaro.android.mln.ads.networks.vast

import android.net.Uri

/**
 * A VAST ad tag: the ad server URL that answers with the VAST document for one video ad.
 */
class AdTag(private val tagUrl: String) {

    /**
     * The tag for one request: a fresh correlator (so the ad server never answers from a cache),
     * the targeting key-values as `cust_params`, and the page of the content as `description_url`.
     */
    fun toUri(customParams: Map<String, String>, contentUrl: String?): Uri {
        // Query parameters already in the tag are kept. These are appended after them.
        val builder = Uri.parse(tagUrl).buildUpon()
            .appendQueryParameter("correlator", System.currentTimeMillis().toString())
        // With no key-values, cust_params is left out rather than sent empty.
        if (customParams.isNotEmpty()) {
            // Each key and value is encoded, and then the whole string is encoded again as one
            // parameter value. So "a=b&c=d" stays a single cust_params.
            builder.appendQueryParameter("cust_params",
                customParams.entries.joinToString("&") { (key, value) -> Uri.encode(key) + "=" + Uri.encode(value) })
        }
        contentUrl?.let { builder.appendQueryParameter("description_url", it) }
        return builder.build()
    }

    override fun toString(): String = "AdTag($tagUrl)"
}
