package com.obdaro.android.mln.app.radar

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdaro.android.mln.app.radar.barons.BaronsProductConfig
import com.obdaro.mlndata.network.OkNetwork
import com.google.gson.annotations.Expose

/**
 * The service that draws the weather radar: Barons with its keys and product list, or WSI. Their
 * map renderers can't run here, so the radar page is a plain stand-in that names what it would
 * draw.
 */
sealed class RadarProvider {

    /**
     * The WEATHER_PROVIDER_CONFIG setting: {"provider": "BARON", "providerData": {"accessKey", "secretKey"}}.
     */
    class ConfigData(@Expose val provider: String?, @Expose val providerData: ProviderData?) {
        /**
         * Both keys may be null, so a setting without them still parses.
         */
        class ProviderData(@Expose val accessKey: String?, @Expose val secretKey: String?)
    }

    /**
     * Computed on every read, so a Barons description follows its config's current product list.
     */
    protected abstract val description: String

    /**
     * The radar page, centred on the channel when one is given.
     */
    fun newRadarFragment(channelId: String?): Fragment = RadarFragment().apply {
        arguments = Bundle().apply {
            // For example, channel "7" on WSI gives "WSI radar for 7"; with no channel nothing is
            // added.
            putString(RadarFragment.ARG_DESCRIPTION, description + (channelId?.let { " for $it" } ?: ""))
        }
    }

    class Barons(val config: BaronsProductConfig, val accessKey: String, val secretKey: String) : RadarProvider() {
        /**
         * Nameless products are dropped. A null list reads "no products", but an empty list gives
         * an empty name list.
         */
        override val description: String
            get() = "Barons radar: " + (config.products?.mapNotNull { it.name }?.joinToString() ?: "no products")
    }

    class Wsi(val network: OkNetwork) : RadarProvider() {
        override val description: String
            get() = "WSI radar"
    }

    /**
     * Stand-in for the providers' radar map: it shows which radar it would draw.
     */
    class RadarFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
                TextView(inflater.context).apply {
                    gravity = Gravity.CENTER
                    // Null when the fragment was not made by newRadarFragment, which leaves the
                    // text empty.
                    text = arguments?.getString(ARG_DESCRIPTION)
                }

        companion object {
            const val ARG_DESCRIPTION = "description"
        }
    }
}
