/*
 * Binds the units radio group and the add-location button. User choices go to the presenter, and
 * the presenter's units are shown by checking the matching radio button.
 */
package com.obdaro.android.mln.app.ui.weather.stream.items

import android.view.View
import android.widget.Button
import android.widget.RadioGroup

import com.obdaro.android.mln.R
import com.obdaro.mlndata.weather.service.WeatherService
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError
import com.ixrotor.android.mln.streams.adapter.LayoutViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder

/**
 * The temperature units choice and the button that adds a weather location.
 */
class WeatherUnitViewHolder(itemView: View) : PresentableViewHolder<WeatherUnitPresenter.View, WeatherUnitPresenter>(itemView),
        WeatherUnitPresenter.View {

    private val unitsView = itemView.findViewWithError<RadioGroup>(R.id.units)

    init {
        // Any checked id other than the metric button maps to IMPERIAL, including the -1 that
        // RadioGroup reports when the check is cleared.
        unitsView.setOnCheckedChangeListener { _, checked ->
            presenter?.selectUnits(if (checked == R.id.units_metric) WeatherService.Units.METRIC else WeatherService.Units.IMPERIAL)
        }
        // The button is looked up only to attach the listener, so no field keeps it.
        itemView.findViewWithError<Button>(R.id.button).setOnClickListener { presenter?.addLocation() }
    }

    override fun setUnits(units: WeatherService.Units) {
        // check also fires the listener above, which hands the same units back to the presenter;
        // the presenter ignores them because they are unchanged.
        unitsView.check(if (units == WeatherService.Units.METRIC) R.id.units_metric else R.id.units_imperial)
    }

    class Factory : LayoutViewHolderFactory<WeatherUnitViewHolder>(
            R.layout.stream_weather_unit, WeatherUnitViewHolder::class.java, ::WeatherUnitViewHolder)
}
