package com.obdaro.android.mln.application.loading

import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.app.injection.AdModule.AdUpdater

import rx.Single
import rx.functions.Action1
import rx.functions.Func1

import timber.log.Timber

/**
 * The app-open ad, to be put into the ad module when loading ends.
 */
val appOpenConverter: (AdResponse.AppOpen) -> AdUpdater = { AdUpdater.AppOpen(it) }

/**
 * The front page's native ad, to be put into the ad module when loading ends.
 */
val frontPageConverter: (AdResponse.Stream) -> AdUpdater = { AdUpdater.FrontPage(it) }

/**
 * A null ad fails like a waterfall in which no network filled.
 */
fun <AD : Any> flatMapFunc(): Func1<AD?, Single<AD>> =
    Func1 { ad -> if (ad != null) Single.just(ad) else Single.error(NoSuchElementException("No ad")) }

/**
 * Logs the updater a request produced, tagged with the request's name.
 */
class RequestApplierSuccessAction(private val name: String) : Action1<AdUpdater> {
    override fun call(updater: AdUpdater) {
        Timber.i("Ad request %s loaded %s", name, updater)
    }
}

/**
 * A failed ad request doesn't fail loading; it is only logged.
 */
class RequestApplierErrorAction(private val name: String) : Action1<Throwable> {
    override fun call(error: Throwable) {
        // Only logs, so a failed ad request doesn't end loading.
        Timber.w(error, "Ad request %s loaded no ad", name)
    }
}
