package com.obdaro.android.mln.ads.mediation.vast

import android.content.Context
import android.net.Uri

import com.obdaro.android.mln.ads.headerbid.a9.A9HeaderNetwork
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.networks.vast.AdTag

import rx.Observable
import rx.Single

/**
 * A pre-roll request: the VAST tag with the request's targeting and, when an A9 network is paired,
 * its video bid. The player fetches the tag itself, so this always answers with a tag.
 */
class VastAdRequest(private val adTag: AdTag, private val a9: A9HeaderNetwork?) : AdRequest.Video() {

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Video?> {
        // When the targeting has no size, the A9 bid is sized for a 640x360 player.
        val size = targeting.size ?: DEFAULT_PLAYER_SIZE
        // With no A9 network the bid is an empty map, so the tag carries only the targeting
        // key-values on the same path.
        val bid = a9?.createVastRequest(context, size.width, size.height) ?: Single.just(emptyMap())
        // The bid map is added after the targeting, so if both have a key, the bid's value is the
        // one sent.
        return bid.map<AdResponse.Video?> { params -> Response(adTag.toUri(targeting.advice + params, targeting.contentUrl)) }
            .toObservable()
    }

    class Response(override val vastTagUri: Uri) : AdResponse.Video

    override fun toString(): String = "VastAdRequest($adTag, a9=$a9)"

    companion object {
        private val DEFAULT_PLAYER_SIZE = AdTargeting.Size(640, 360)
    }
}
