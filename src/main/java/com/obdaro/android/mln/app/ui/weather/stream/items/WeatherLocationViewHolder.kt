/*
 * Shows one weather location row: its name, a radio button marking the active location, and the
 * temperature. In test mode it also shows the id and coordinates. A tap on the row goes through
 * the presenter, which calls select with the resolved channel, and select forwards that to the
 * listener.
 */
package com.obdaro.android.mln.app.ui.weather.stream.items

import android.view.View
import android.widget.RadioButton
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.util.showTemperature
import com.obdaro.android.mln.app.ui.stream.util.showText
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError
import com.ixrotor.android.mln.streams.adapter.LayoutViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder

/**
 * A weather location row with its temperature; in test mode it also shows the channel's id and coordinates.
 */
class WeatherLocationViewHolder(itemView: View, private val listener: OnSelectedListener, private val testMode: Boolean) :
        PresentableViewHolder<WeatherLocationPresenter.View, WeatherLocationPresenter>(itemView), WeatherLocationPresenter.View {

    interface OnSelectedListener {
        fun onLocationSelected(channel: WeatherContentChannel)
    }

    private val nameView = itemView.findViewWithError<TextView>(R.id.title)
    private val detailsView = itemView.findViewWithError<TextView>(R.id.description)
    private val selectedView = itemView.findViewWithError<RadioButton>(R.id.selected)
    private val temperatureView = itemView.findViewWithError<TextView>(R.id.temperature)

    init {
        // The whole row, not only the radio button, takes the tap; with no presenter bound it is
        // ignored.
        itemView.setOnClickListener { presenter?.selectLocation() }
    }

    /**
     * A null channel clears the name.
     */
    override fun setLocation(channel: WeatherContentChannel?, selected: Boolean) {
        nameView.text = channel?.name
        // Outside test mode, or with no channel, the details get null; in test mode a channel
        // gives text such as "abc (52.5, 13.4)".
        detailsView.showText(channel?.takeIf { testMode }?.let { "${it.id} (${it.latitude}, ${it.longitude})" })
        // The radio button only mirrors the presenter's state; checking it here selects nothing.
        selectedView.isChecked = selected
    }

    override fun setConditions(conditions: WeatherService.Conditions?, units: WeatherService.Units) {
        // Conditions arrive as null while they load, then again once loaded.
        temperatureView.showTemperature(conditions, units)
    }

    override fun select(channel: WeatherContentChannel) {
        // Reached only through the presenter's selectLocation, after the row's channel has been
        // resolved.
        listener.onLocationSelected(channel)
    }

    class Factory(listener: OnSelectedListener, testMode: Boolean) : LayoutViewHolderFactory<WeatherLocationViewHolder>(
            R.layout.stream_weather_location, WeatherLocationViewHolder::class.java,
            { WeatherLocationViewHolder(it, listener, testMode) })
}
