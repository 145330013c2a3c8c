package com.obdaro.android.mln.app.ui.stream.viewholders

import android.view.View
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.presenters.WeatherStreamPresenter
import com.obdaro.android.mln.app.ui.stream.util.showTemperature
import com.obdaro.android.mln.app.ui.stream.util.showText
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.weather.service.WeatherService
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError
import com.ixrotor.android.mln.streams.adapter.LayoutViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.StreamRouter
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.utils.AppThemeTinter

/**
 * The weather tile: the weather location, its temperature and the weather's summary.
 */
class WeatherViewHolder(itemView: View) : PresentableViewHolder<WeatherStreamPresenter.View, WeatherStreamPresenter>(itemView),
        WeatherStreamPresenter.View, StreamTintHook.Tintable {

    private val locationView = itemView.findViewWithError<TextView>(R.id.location)
    private val temperatureView = itemView.findViewWithError<TextView>(R.id.temperature)
    private val summaryView = itemView.findViewWithError<TextView>(R.id.summary)

    init {
        itemView.setOnClickListener {
            // The click is recorded even while no presenter is bound. Only the forecast launch
            // needs the presenter.
            with(MLNSession.getExistingInstance(itemView.context)) { recordEvent(eventFactory.createWeatherWidgetClickedEvent()) }
            presenter?.launchForecast()
        }
    }

    override fun setLocation(name: String?) {
        locationView.text = name
    }

    override fun setConditions(conditions: WeatherService.Conditions?, units: WeatherService.Units) {
        // The conditions are null while loading or after a failed load. The temperature and
        // summary are both shown from that null, so the tile never keeps a previous value.
        temperatureView.showTemperature(conditions, units)
        summaryView.showText(conditions?.summary)
    }

    override fun launch(action: ClickAction) {
        StreamRouter.route(itemView, action)
    }

    override fun setTint(tint: Int) {
        itemView.setBackgroundColor(tint)
        // The foreground is tinted against the background just set. The flag is the same one the
        // app theme takes from app_theme_inverted, here fixed to false.
        AppThemeTinter(tint, false).tintForeground(itemView)
    }

    companion object {
        /**
         * Java code reads this as the static field WeatherViewHolder.FACTORY rather than going
         * through Companion.
         */
        @JvmField
        val FACTORY: ViewHolderFactory<WeatherViewHolder> =
                LayoutViewHolderFactory(R.layout.stream_weather_tile, WeatherViewHolder::class.java, ::WeatherViewHolder)
    }
}
