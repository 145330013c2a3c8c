package com.obdaro.android.mln.ads.views.stream

import android.support.v7.widget.RecyclerView

import com.obdaro.android.mln.ads.mediation.AdMediator
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.ixrotor.android.mln.streams.adapter.StreamData

import rx.Completable
import rx.Emitter
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.Subscriptions

import timber.log.Timber

/**
 * Places native ads in a stream as it is scrolled: the [AdPlacer] turns the last visible position
 * into the next ad slot ahead of it, one ad is requested from the waterfall per slot, and each ad
 * goes into the list at its slot once its content is fetched. Ads only go between items, so a
 * slot past the end of the list stays empty.
 */
object StreamAdInjector {

    /**
     * The adapter of a stream that takes ads: it puts the item at the position, moving the items
     * from there on down by one.
     */
    interface Host {
        fun insertItem(position: Int, item: StreamData)
    }

    /**
     * Unsubscribing stops placing ads (a refreshed list gets a new injection).
     */
    @JvmStatic
    fun inject(mediator: AdMediator<AdResponse.Stream>, recyclerView: RecyclerView, placer: AdPlacer): Subscription {
        // Only a Host adapter can take ads. Any other adapter gets no injection and a subscription
        // that does nothing.
        val adapter = recyclerView.adapter
        if (adapter !is Host) {
            Timber.w("Stream adapter %s takes no ads", adapter)
            return Subscriptions.empty()
        }
        val context = recyclerView.context
        // concatMap handles one slot at a time, in order. Within a slot, null answers are skipped
        // and only the first ad is kept.
        return lastVisiblePositions(recyclerView)
            .compose(placer)
            .concatMap { slot ->
                mediator.request(context)
                    .filter { it != null }
                    .take(1)
                    .concatMap { ad -> prefetch(ad!!).andThen(Observable.just(slot to ad)) }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (slot, ad) ->
                if (slot < adapter.itemCount) {
                    // The position check runs on the main thread against the list as it stands at
                    // that moment. A slot equal to the item count lies past the last item.
                    adapter.insertItem(slot, ad.getStreamData(true))
                } else {
                    Timber.d("No stream items after ad slot %d", slot)
                }
            }, { Timber.e(it, "Stream ad injection failed") })
    }

    /**
     * A prefetch that fails still shows the ad; its image then loads when shown.
     */
    private fun prefetch(ad: AdResponse.Stream): Completable =
        (ad as? AdResponse.Prefetchable)?.onPrefetchAdContent()
            ?.doOnError { Timber.w(it, "Unable to prefetch stream ad %s", ad) }
            ?.onErrorComplete()
            ?: Completable.complete()

    /**
     * Starts before the first item, so the first slot is the placer's first placement.
     */
    private fun lastVisiblePositions(recyclerView: RecyclerView): Observable<Int> =
        Observable.create<Int>({ emitter ->
            val listener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                    // With no children (an empty list, or one not yet laid out) no position is
                    // emitted.
                    val last = view.getChildAt(view.childCount - 1) ?: return
                    // This can be NO_POSITION (-1) while the layout is changing.
                    emitter.onNext(view.getChildAdapterPosition(last))
                }
            }
            // Backpressure is LATEST, so while an ad request is running only the newest position
            // is kept.
            recyclerView.addOnScrollListener(listener)
            // Unsubscribing removes the listener, so the RecyclerView stops feeding the emitter.
            emitter.setCancellation { recyclerView.removeOnScrollListener(listener) }
        }, Emitter.BackpressureMode.LATEST)
            .startWith(-1)
            .subscribeOn(AndroidSchedulers.mainThread())
}
