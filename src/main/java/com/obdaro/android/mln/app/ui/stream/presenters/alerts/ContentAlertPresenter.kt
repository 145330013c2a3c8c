/*
 * Searches in the background for one content alert for the data's target, then either shows it or
 * removes the cell from the stream. Preparation runs through Preparable: prepare starts the
 * search, and the listener is completed only once an alert arrives. Attaching subscribes to the
 * refresh stream, which repeats the search, and detaching drops that subscription. Dismissed
 * alerts are stored in SharedPreferences by target url and filtered out of every later search.
 */
package com.obdaro.android.mln.app.ui.stream.presenters.alerts

import android.content.SharedPreferences

import com.obdaro.android.mln.app.ui.stream.data.ContentAlertStreamData
import com.obdaro.mlndata.alerts.ContentAlert
import com.obdaro.mlndata.alerts.ContentAlertService
import com.obdaro.mlndata.alerts.utility.AppAlerts
import com.obdaro.mlndata.content.Article
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.preparable.Preparable

import org.joda.time.DateTime

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Shows the newest content alert the user has not dismissed. The cell shows once one is found,
 * is looked for again on each refresh, and leaves the stream when there is none.
 */
class ContentAlertPresenter(
        private val data: ContentAlertStreamData,
        private val service: ContentAlertService,
        private val refreshObservable: Observable<String>,
        private val preferences: SharedPreferences) : AlertPresenter, Preparable {

    private var view by WeakRef<AppAlertView>(null)
    private var alert: ContentAlert? = null
    /**
     * Set by prepare and cleared when an alert arrives or preparation is cancelled, so
     * onPrepComplete fires at most once per prepare.
     */
    private var prepListener: Preparable.PrepListener? = null
    private var request: Subscription? = null
    private var refreshSubscription: Subscription? = null

    override fun prepare(listener: Preparable.PrepListener) {
        prepListener = listener
        // The listener learns the preparation runs in the background before the search starts.
        listener.onPrepBackgrounded()
        requestAlert()
    }

    override fun cancelPrepare() {
        prepListener = null
        request?.unsubscribe()
    }

    override fun attachView(view: AppAlertView) {
        this.view = view
        alert?.let { show(view, it) }
        // Any earlier refresh subscription is dropped first, so repeated attaches keep only one.
        refreshSubscription?.unsubscribe()
        refreshSubscription = refreshObservable.subscribe({ requestAlert() },
                { Timber.e(it, "Refresh subscription in content alert failed") })
    }

    override fun detach() {
        view = null
        refreshSubscription?.unsubscribe()
        refreshSubscription = null
    }

    override fun getViewType(): Class<AppAlertView> = AppAlertView::class.java

    override fun launchAlert() {
        // Does nothing before an alert is found or after it is dismissed.
        alert?.let { view?.launchClickAction(it.clickAction) }
    }

    /**
     * Keeps the alert from showing again.
     */
    override fun dismissAlert() {
        alert?.let {
            // The plus builds a new set rather than changing the one read from preferences.
            preferences.edit().putStringSet(KEY_DISMISSED, dismissed() + key(it)).apply()
        }
        alert = null
        // The cell leaves the stream even when no alert was held.
        data.removeSelf()
    }

    private fun requestAlert() {
        // A search still running is cancelled, so only the latest request can deliver.
        request?.unsubscribe()
        val now = DateTime.now()
        // now is taken once so the query and the showable filter judge the same moment.
        // firstOrDefault turns "no alert left" into null, which onAlert treats as removal.
        request = service.getAlerts(data.target, now, data.maxAgeMillis)
                .filter(AppAlerts.isShowableAt(now))
                .filter { key(it) !in dismissed() }
                .firstOrDefault(null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onAlert(it) }, {
                    Timber.w(it, "Content alerts failed to load")
                    // A failure counts as no alert, so the cell is removed.
                    onAlert(null)
                })
    }

    private fun onAlert(found: ContentAlert?) {
        alert = found
        // With no alert the cell removes itself and the prep listener is not completed.
        if (found == null) {
            data.removeSelf()
            return
        }
        view?.let { show(it, found) }
        prepListener?.onPrepComplete()
        prepListener = null
    }

    private fun show(view: AppAlertView, alert: ContentAlert) {
        view.setAlertTitle(alert.title)
        view.setBackground(alert.backgroundImageUri.orNull())
        // IMPORTANT maps to MEDIUM and WARNING to HIGH; every other style passes null.
        view.setSeverity(when (alert.style) {
            Article.Style.IMPORTANT -> AppAlertView.Severity.MEDIUM
            Article.Style.WARNING -> AppAlertView.Severity.HIGH
            else -> null
        })
        // Only weather alerts get the weather icon; all others get the news icon.
        view.setIcon(if (alert.type == Article.Type.WEATHER) AppAlertView.Icon.WEATHER else AppAlertView.Icon.NEWS)
    }

    /**
     * A missing set reads as empty.
     */
    private fun dismissed(): Set<String> = preferences.getStringSet(KEY_DISMISSED, null) ?: emptySet()

    /**
     * Alerts with the same target url share a key, so dismissing one hides them all.
     */
    private fun key(alert: ContentAlert) = alert.targetUri.asStringUrl()

    class Factory(private val service: ContentAlertService,
                  private val refreshObservable: Observable<String>,
                  private val preferences: SharedPreferences) :
            StreamAdapter.PresenterFactory<ContentAlertStreamData, AppAlertView, ContentAlertPresenter> {

        override fun canCreate(data: ContentAlertStreamData) = true

        override fun createPresenter(data: ContentAlertStreamData) =
                ContentAlertPresenter(data, service, refreshObservable, preferences)
    }

    companion object {
        private const val KEY_DISMISSED = "content_alerts.dismissed"
    }
}
