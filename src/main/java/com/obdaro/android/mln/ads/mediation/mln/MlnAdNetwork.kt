/*
 * Builds stream, banner and rectangle requests that all go through fetch. fetch turns the
 * targeting into a GET on the configured request URL and parses the JSON answer into MlnAd. Each
 * parsed ad is wrapped in TrackedAd, which sends one impression per TrackedAd and opens the click
 * tracking URL. StreamResponse hands the ad to the stream as card data, and ViewResponse shows its
 * image in an ImageView that reports showing and hiding through window attach events. Factory
 * builds the network from an MLN entry of the configuration and the given OkNetwork.
 */
package com.obdaro.android.mln.ads.mediation.mln

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.headerbid.HeaderNetwork
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdNetwork
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.networks.mln.stream.MlnStreamData
import com.obdaro.android.mln.ads.views.stream.CardAd
import com.obdaro.android.tools.picasso.CompletablePicassoFetch
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.google.gson.annotations.Expose
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.views.behavior.BottomBannerBehavior
import com.squareup.picasso.Picasso

import okhttp3.HttpUrl

import rx.Completable
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * The app's own ad network: the MLN ad server answers each request with one ad of the asked
 * format for the targeting, or with no content when it has none. Native ads go into the front
 * page and category streams, banners everywhere but app open and media, rectangles into articles.
 * Impressions and clicks go back to the server's tracking URLs.
 */
class MlnAdNetwork(private val config: AdNetworkConfig.MLN, private val network: OkNetwork)
    : AdNetwork.Stream, AdNetwork.Banner, AdNetwork.Rectangle {

    override fun createStreamRequest(contextId: ContextId): AdRequest.Stream? = when (contextId) {
        ContextId.FRONT_PAGE, ContextId.CATEGORY -> object : AdRequest.Stream() {
            override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Stream?> =
                fetch(NATIVE, targeting).map { StreamResponse(TrackedAd(it)) }

            override fun toString() = "MlnStreamRequest(${config.id})"
        }
        else -> null
    }

    override fun createBannerRequest(contextId: ContextId): AdRequest.Banner? = when (contextId) {
        ContextId.APP_OPEN, ContextId.MEDIA -> null
        else -> object : AdRequest.Banner() {
            // The ImageView must be built on the main thread, so the result moves there after the
            // io fetch and before ViewResponse creates it.
            override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Banner?> =
                fetch(BANNER, targeting).observeOn(AndroidSchedulers.mainThread()).map { ViewResponse(context, TrackedAd(it)) }

            override fun toString() = "MlnBannerRequest(${config.id})"
        }
    }

    override fun createRectangleAdRequest(contextId: ContextId): AdRequest.Rectangle? = when (contextId) {
        ContextId.ARTICLE -> object : AdRequest.Rectangle() {
            override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Rectangle?> =
                fetch(RECTANGLE, targeting).observeOn(AndroidSchedulers.mainThread())
                    .map { ViewResponse(context, TrackedAd(it)).also { BottomBannerBehavior.dodgeThisView(it.adView) } }

            override fun toString() = "MlnRectangleRequest(${config.id})"
        }
        else -> null
    }

    override fun toString(): String = "MlnAdNetwork(${config.id})"

    /**
     * Sends the targeting as query parameters, with the location when there is one. Runs on the
     * io scheduler; an answer other than an ad or "no content" fails.
     */
    private fun fetch(format: String, targeting: AdTargeting): Observable<MlnAd> {
        // HttpUrl.get throws if the configured URL doesn't parse. Each value is percent-encoded:
        // format banner with category 12 named "Top News" gives
        // format=banner&categoryId=12&category=Top%20News, and so on. A null targeting value adds
        // its name with no value.
        val url = HttpUrl.get(config.requestUrl).newBuilder()
            .addQueryParameter("format", format)
            .addQueryParameter("categoryId", targeting.categoryId)
            .addQueryParameter("category", targeting.categoryName)
            .addQueryParameter("subcategoryId", targeting.subcategoryId)
            .addQueryParameter("subcategory", targeting.subcategoryName)
        targeting.location?.let {
            url.addQueryParameter("lat", it.latitude.toString()).addQueryParameter("long", it.longitude.toString())
        }
        // Advice pairs are appended, not substituted, so a key that repeats one above appears
        // twice in the query.
        targeting.advice.forEach { (key, value) -> url.addQueryParameter(key, value) }
        return network.getUrl(url.build().toString())
            .compose(OkUtil.responseAsType(MlnAd::class.java))
            .filter { it?.id != null }
            .subscribeOn(Schedulers.io())
    }

    /**
     * Appends the ad id to a tracking URL after any query it already has. E.g. id 42 adds ad=42 to
     * the configured impression or click URL.
     */
    private fun trackingUrl(url: String, ad: MlnAd): String =
        HttpUrl.get(url).newBuilder().addQueryParameter("ad", ad.id).build().toString()

    /**
     * One ad as the server sent it.
     */
    class MlnAd(
        @Expose val id: String?,
        @Expose val headline: String?,
        @Expose val body: String?,
        @Expose val advertiser: String?,
        @Expose val callToAction: String?,
        @Expose val imageUrl: String?
    )

    /**
     * An ad with its tracking: the first showing counts the impression; a click opens the click
     * URL, which the server sends on to the advertiser.
     */
    inner class TrackedAd(private val ad: MlnAd) : CardAd {
        override val imageUrl: String? get() = ad.imageUrl
        override val headline: CharSequence? get() = ad.headline
        override val body: CharSequence? get() = ad.body
        override val callToAction: CharSequence? get() = ad.callToAction
        override val advertiser: CharSequence? get() = ad.advertiser
        // Non-null because fetch drops ads without an id.
        val id: String get() = ad.id!!

        // Kept per TrackedAd, not per view, so a banner re-attached to a window or a stream card
        // shown again does not count a second impression.
        private var impressionRecorded = false

        override fun onShown(view: View) {
            // The click listener is set on every showing, so whichever view currently shows the ad
            // opens its click URL.
            view.setOnClickListener { click(it.context) }
            if (!impressionRecorded) {
                impressionRecorded = true
                network.getUrl(trackingUrl(config.impressionUrl, ad))
                    .subscribeOn(Schedulers.io())
                    .subscribe({ it.close() }, { Timber.w(it, "Unable to record MLN ad impression %s", ad.id) })
            }
        }

        override fun onHidden() {
        }

        fun click(context: Context) {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(trackingUrl(config.clickUrl, ad)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    class StreamResponse(val ad: TrackedAd) : AdResponse.Stream, AdResponse.Prefetchable {
        /**
         * The ad id goes with the card data; wide layouts get the feed card, others the box card.
         */
        override fun getStreamData(wideLayout: Boolean): StreamData =
            if (wideLayout) MlnStreamData.Feed(ad, ad.id) else MlnStreamData.Box(ad, ad.id)

        override fun onPrefetchAdContent(): Completable =
            ad.imageUrl?.let { CompletablePicassoFetch.fetch(it) } ?: Completable.complete()
    }

    /**
     * A banner or rectangle: the ad's image, which counts its impression when it is first
     * attached to a window.
     */
    inner class ViewResponse(context: Context, private val ad: TrackedAd) : AdResponse.Banner, AdResponse.Rectangle {
        override val debugId: String = "MLN/${ad.id}"
        override val bannerRotationDelay: Int = config.bannerRotationDelay

        /**
         * Attach and detach are forwarded to the TrackedAd, so the impression goes out on the
         * first attach and the click listener lands on this ImageView.
         */
        override val adView: View = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = ad.headline
            ad.imageUrl?.let { Picasso.get().load(it).into(this) }
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) = ad.onShown(view)

                override fun onViewDetachedFromWindow(view: View) = ad.onHidden()
            })
        }

        override fun onResume() {
        }

        override fun onPause() {
        }

        override fun onDestroy() {
            // Cancels an image load into this view that is still pending, so Picasso stops loading
            // into a destroyed ad.
            Picasso.get().cancelRequest(adView as ImageView)
        }
    }

    class Factory(private val network: OkNetwork) : AdManager.NetworkFactory {
        override fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork =
            MlnAdNetwork(networkConfig as? AdNetworkConfig.MLN ?: error("Unable to create MLN network from config $networkConfig"), network)
    }

    companion object {
        private const val NATIVE = "native"
        private const val BANNER = "banner"
        private const val RECTANGLE = "rectangle"
    }
}
