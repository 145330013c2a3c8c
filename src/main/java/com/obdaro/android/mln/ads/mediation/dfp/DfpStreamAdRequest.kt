/*
 * Requests native content ads for a stream: the request result is flat-mapped into NativeContentAd
 * emissions. Ads without a first image URI are logged and dropped, and each remaining ad becomes a
 * Response that builds hashed stream data and can prefetch its image.
 */
package com.obdaro.android.mln.ads.mediation.dfp

import android.content.Context

import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.networks.dfp.requests.DfpNativeContentAdOnSubscribe
import com.obdaro.android.mln.ads.networks.dfp.stream.DfpAdStreamData
import com.obdaro.android.tools.picasso.CompletablePicassoFetch
import com.google.android.gms.ads.formats.NativeContentAd
import com.google.common.hash.Hashing
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import com.ixrotor.android.mln.streams.adapter.StreamData

import kotlin.text.Charsets

import rx.Completable
import rx.Observable

import timber.log.Timber

class DfpStreamAdRequest(private val adUnitId: String, private val requestBuilder: DfpAdNetwork.RequestBuilder) : AdRequest.Stream() {

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Stream?> {
        // The deferred ad loading only holds the context weakly
        val contextRef by CheckedWeakRef(context)
        // Uses createRequest, so no slot id or ad size goes in; the doOnNext and filter below test
        // the same condition, so init in Response does not throw on this path.
        return requestBuilder.createRequest(context, targeting)
            .flatMapObservable {
                DfpNativeContentAdOnSubscribe.create(contextRef, adUnitId, it)
            }
            .doOnNext { ad ->
                if (ad.images.firstOrNull()?.uri == null) Timber.w("DFP Stream ad response has no images associated with it %s", ad)
            }
            .filter { ad -> ad.images.firstOrNull()?.uri != null }
            .map(::Response)
    }

    class Response(private val nativeAd: NativeContentAd) : AdResponse.Stream, AdResponse.Prefetchable {
        private val imageUrl: String

        init {
            imageUrl = nativeAd.images.firstOrNull()?.uri?.toString()
                ?: throw IllegalStateException("Stream Ad must have valid image asset")
        }

        override fun getStreamData(wideLayout: Boolean): StreamData {
            // Mixes headline, body, image URL and layout flag, so the same ad shown wide and
            // narrow gets different keys.
            val hash = HASH_FUNCTION.newHasher()
                .putString(nativeAd.headline, Charsets.UTF_8)
                .putString(nativeAd.body, Charsets.UTF_8)
                .putString(imageUrl, Charsets.UTF_8)
                .putBoolean(wideLayout)
                .hash()
                .toString()

            return DfpAdStreamData(nativeAd, hash, wideLayout, imageUrl)
        }

        override fun onPrefetchAdContent(): Completable {
            return CompletablePicassoFetch.fetch(imageUrl)
        }

        companion object {
            /**
             * goodFastHash(12) yields at least 12 bits, and Guava may pick a different seed each
             * run, so keys are only comparable within one process.
             */
            private val HASH_FUNCTION = Hashing.goodFastHash(12)
        }
    }
}
