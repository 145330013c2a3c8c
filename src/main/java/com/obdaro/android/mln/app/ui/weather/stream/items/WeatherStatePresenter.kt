package com.obdaro.android.mln.app.ui.weather.stream.items

import com.obdaro.android.mln.app.data.CurrentWeatherState
import com.obdaro.android.mln.app.data.ObservableWeatherState
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter

import rx.Subscription

/**
 * A presenter that shows the weather state on its view while attached, again after each change,
 * with the current weather at a location if it asks for it.
 */
abstract class WeatherStatePresenter<VIEW>(
        protected val state: ObservableWeatherState,
        private val conditions: ConditionsLoader?) : ListPresenter<VIEW> {

    /**
     * Held weakly so a recycled view isn't kept alive.
     */
    protected var view by WeakRef<VIEW>(null)
    private var changes: Subscription? = null

    protected abstract fun show(view: VIEW, state: CurrentWeatherState)

    override fun attachView(view: VIEW) {
        this.view = view
        // Ends an earlier subscription in case the presenter is attached again without a detach.
        changes?.unsubscribe()
        // show() gets the view given at attach, even if a later attach replaces it.
        changes = state.observeChanges().subscribe { show(view, it) }
    }

    override fun detach() {
        view = null
        changes?.unsubscribe()
        changes = null
        // A pending conditions load is dropped with the view.
        conditions?.cancel()
    }

    /**
     * Hands the current weather at the location to the view while it is attached.
     */
    protected fun loadConditions(location: WeatherContentChannel, units: WeatherService.Units,
                                 show: VIEW.(WeatherService.Conditions?) -> Unit) {
        // The result goes to whichever view is attached when it arrives, and is dropped when none
        // is.
        conditions?.load(location, units) { found -> view?.show(found) }
    }
}
