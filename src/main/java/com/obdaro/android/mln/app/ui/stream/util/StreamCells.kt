package com.obdaro.android.mln.app.ui.stream.util

import android.text.format.DateUtils
import android.widget.ImageView
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.mlndata.weather.service.WeatherService
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.squareup.picasso.Picasso

/**
 * Loads the image into the view, or hides the view when there is none.
 */
fun ImageView.showImage(url: String?) {
    bindOrHide(url) {
        Picasso.get().load(it).placeholder(R.drawable.image_placeholder).into(this)
    }
}

/**
 * Shows the text, or hides the view when there is none.
 */
fun TextView.showText(value: CharSequence?) {
    bindOrHide(value?.takeIf { it.isNotEmpty() }) { text = it }
}

/**
 * Shows how long ago the time was, e.g. "5 minutes ago".
 */
fun TextView.showPubTime(epochMillis: Long?) {
    showText(epochMillis?.let {
        DateUtils.getRelativeTimeSpanString(it, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
    })
}

/**
 * Shows the temperature in its units, e.g. "72°F", or hides the view without conditions.
 */
fun TextView.showTemperature(conditions: WeatherService.Conditions?, units: WeatherService.Units) {
    showText(conditions?.let {
        context.getString(if (units == WeatherService.Units.METRIC) R.string.weather_temperature_metric
                          else R.string.weather_temperature_imperial, it.temperature)
    })
}
