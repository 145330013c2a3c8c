package com.obdaro.android.mln.app.ui.weather.stream.items

import android.support.annotation.StringRes

import com.obdaro.android.mln.R
import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * A tutorial card of the weather settings: what it explains and the action it offers. The card's
 * action is routed as the card itself.
 */
class TutorialStreamData private constructor(
        override val id: String,
        @StringRes val title: Int,
        @StringRes val message: Int,
        @StringRes val action: Int) : StreamData, StreamData.Spannable {

    /**
     * The card spans the full width of the stream.
     */
    override fun isWide() = true

    /**
     * The constructor is private, so these two are the only cards. That keeps the identity match
     * in TutorialPresenter.Factory and the acceptor's routing reliable. The ids tell the cards
     * apart in the stream.
     */
    companion object {
        /**
         * Tells that weather alerts come for the locations below.
         */
        @JvmField
        val INFORM_ALERTS = TutorialStreamData("tutorial.inform_alerts",
                R.string.tutorial_alerts_title, R.string.tutorial_alerts_message, R.string.tutorial_alerts_action)

        /**
         * Asks for the device's location to find the local weather.
         */
        @JvmField
        val REQUEST_LOCATION = TutorialStreamData("tutorial.request_location",
                R.string.tutorial_location_title, R.string.tutorial_location_message, R.string.tutorial_location_action)
    }
}
