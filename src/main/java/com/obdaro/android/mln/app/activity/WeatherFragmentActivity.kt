/*
 * Hosts one weather Feature for one channel under the toolbar screen. newIntent puts the feature
 * and channel id in the intent, and onCreate reads both, titles the screen with the feature and
 * adds the fragment the feature builds.
 */
package com.obdaro.android.mln.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.fragment.WeatherForecastFragment
import com.obdaro.android.mln.application.MobileLocalNews
import com.google.common.base.Optional

/**
 * One weather feature for a weather channel on its own screen: the forecast, or the radar of the
 * app's radar provider.
 */
class WeatherFragmentActivity : ToolbarActivity() {

    /**
     * title is a string resource id, passed to setTitle.
     */
    enum class Feature(val title: Int) {
        RADAR(R.string.weather_radar_title),
        FORECAST(R.string.weather_forecast_title);

        fun newFragment(channelId: String): Fragment = when (this) {
            // The radar fragment comes from whichever radar provider the weather module holds.
            RADAR -> MobileLocalNews.getWeatherModule().radarProvider.newRadarFragment(channelId)
            // The channel is always given, so this forecast stays on that channel and does not
            // follow the user's chosen location.
            FORECAST -> WeatherForecastFragment.newInstance(Optional.of(channelId))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // False means the screen is finishing or expiring, so nothing else is set up.
        if (!showScreen(R.layout.activity_weather_fragment)) {
            return
        }
        // The cast fails if the extra is missing. newIntent always sets it.
        val feature = intent.getSerializableExtra(EXTRA_FEATURE) as Feature
        setTitle(feature.title)
        // On recreation the fragment manager restores the fragment, so it is added only once.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.weather_container, feature.newFragment(intent.getStringExtra(EXTRA_CHANNEL_ID)!!))
                    .commit()
        }
    }

    companion object {
        private const val EXTRA_FEATURE = "WeatherFragmentActivity.EXTRA_FEATURE"
        private const val EXTRA_CHANNEL_ID = "WeatherFragmentActivity.EXTRA_CHANNEL_ID"

        fun newIntent(context: Context, feature: Feature, channelId: String): Intent =
                Intent(context, WeatherFragmentActivity::class.java)
                        .putExtra(EXTRA_FEATURE, feature)
                        .putExtra(EXTRA_CHANNEL_ID, channelId)
    }
}
