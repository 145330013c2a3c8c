/*
 * Groups the interfaces a loaded ad exposes, by format. Banner and Rectangle ads are views that
 * follow the host's resume, pause and destroy lifecycle. Video supplies a VAST tag URI, and Stream
 * builds list data for a wide or narrow layout. AppOpen adds click, impression and
 * content-prefetch hooks.
 */
package com.obdaro.android.mln.ads.mediation

import android.content.Context
import android.net.Uri
import android.view.View

import com.ixrotor.android.mln.streams.adapter.StreamData

import rx.Completable

object AdResponse {

    interface WebAd {
        val adView: View

        fun onResume()

        fun onPause()

        fun onDestroy()
    }

    interface Video {
        val vastTagUri: Uri
    }

    interface Rectangle : WebAd

    interface Banner : WebAd {
        val debugId: String

        val bannerRotationDelay: Int
    }

    interface Stream {
        fun getStreamData(wideLayout: Boolean): StreamData
    }

    interface AppOpen : Prefetchable {
        fun handleClick(context: Context, clickedComponent: String?)
        fun recordImpression(context: Context)
        val imageUrl: String
        val callToAction: String
    }

    interface Prefetchable {
        fun onPrefetchAdContent(): Completable
    }
}
