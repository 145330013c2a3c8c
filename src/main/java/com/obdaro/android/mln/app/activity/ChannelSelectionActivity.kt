/*
 * Shows the weather location list and acts on what the user picks in it. onCreate builds the
 * adapter once, and onResume rebuilds its items each time from the permission state, the alerts
 * setting and the weather subscriptions. Picking a row stores the chosen channel and closes the
 * screen with RESULT_OK. The tutorial cards lead either to adding a location or to the permission
 * request. When permission is granted, a location lookup starts that subscribes to the found
 * channel and selects it. At most one lookup runs at a time: a new lookup cancels the one before
 * it, and onDestroy cancels the last.
 */
package com.obdaro.android.mln.app.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.app.ui.weather.stream.items.TutorialStreamData
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherLocationStreamData
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherLocationViewHolder
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherUnitPresenter
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherUnitStreamData
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.location.ObservableLocationService
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.StreamRouter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook

import java.util.concurrent.TimeUnit

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Where the user picks the location the weather is shown for: the device's location (else the
 * app's default) and the user's weather locations, each with its current weather, then the
 * temperature units and adding a location. Tutorial cards offer to use the device's location and
 * lead to the weather alert settings.
 */
class ChannelSelectionActivity : ToolbarActivity(), WeatherLocationViewHolder.OnSelectedListener,
        WeatherUnitPresenter.LocationAdder, StreamRouter.Acceptor {

    private var adapter: StreamDataListAdapter? = null
    /**
     * Holds the running device-location lookup so that it can be cancelled.
     */
    private var locating: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If showScreen declines, setup stops here and adapter stays null, so later showLocations
        // calls return at once.
        if (!showScreen(R.layout.activity_channel_selection)) {
            return
        }
        setTitle(R.string.channel_selection_title)

        val weather = MobileLocalNews.getWeatherModule()
        val adapter = StreamDataListAdapter(StreamExtensionBuilder()
                .weatherLocationList(this, weather.state, MobileLocalNews.getPushModule().pushManager.weatherManager, weather.service, this)
                .tutorials(this)
                .createExtensions())
        // Gives the cells the app theme's color as their tint.
        adapter.addHook(StreamTintHook(MobileLocalNews.getAppThemeTinter().color))
        this.adapter = adapter
        val list = findViewById<RecyclerView>(R.id.weather_locations)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
    }

    /**
     * The list is made again each time, as the user's locations may have changed meanwhile.
     */
    override fun onResume() {
        super.onResume()
        showLocations()
    }

    override fun onDestroy() {
        super.onDestroy()
        locating?.unsubscribe()
    }

    private fun showLocations() {
        val adapter = adapter ?: return
        val weather = MobileLocalNews.getWeatherModule()
        val stream = mutableListOf<StreamData>()
        // The permission card shows only while permission is missing. It goes away on the next
        // rebuild after a grant.
        if (!ObservableLocationService.hasPermission(this)) {
            stream.add(TutorialStreamData.REQUEST_LOCATION)
        }
        if (weather.isWeatherAlertsEnabled) {
            stream.add(TutorialStreamData.INFORM_ALERTS)
        }
        // The current place comes first, and distinct drops a subscription equal to it, so it
        // shows once. For example, here = A with subscriptions [B, A] gives the rows A, B.
        val locations = listOf(here().id) + MobileLocalNews.getPushModule().pushManager.weatherManager.allSubscriptions.map { it.channel.id }
        locations.distinct().mapTo(stream) { WeatherLocationStreamData(it) }
        stream.add(WeatherUnitStreamData())
        adapter.setData(stream)
        // The whole list was replaced, so every row is redrawn.
        adapter.notifyDataSetChanged()
    }

    private fun here(): WeatherContentChannel {
        val state = MobileLocalNews.getWeatherModule().state
        // Falls back to the app's default channel when no device location has been resolved.
        return state.resolvedLocationChannel.or(state.defaultChannel)
    }

    /**
     * One of the user's locations becomes the user's channel; choosing the device's location (or
     * the default) clears the choice, so the weather follows it.
     */
    override fun onLocationSelected(channel: WeatherContentChannel) {
        // A channel counts as the user's own only when the weather manager holds a subscription
        // for it. Otherwise null is stored, for example for the current-place row when it is not
        // subscribed.
        val tracked = MobileLocalNews.getPushModule().pushManager.weatherManager.getSubscription(channel.id) != null
        MobileLocalNews.getWeatherModule().state.setUserActivatedChannelId(if (tracked) channel.id else null)
        setResult(RESULT_OK)
        finish()
    }

    override fun addLocation() {
        startActivity(PushCustomizationActivity.getLaunchIntent(this, PushCustomizationActivity.PushType.WX))
    }

    override fun acceptRoute(context: Context, route: Any): Boolean {
        when (route) {
            TutorialStreamData.INFORM_ALERTS -> addLocation()
            // The request code brings the answer back to onRequestPermissionsResult.
            TutorialStreamData.REQUEST_LOCATION -> ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
            else -> return false
        }
        // True reports the route as handled here. The else branch returns false for any other
        // route.
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Acts only on this screen's request, and only when hasPermission now passes. A refusal
        // leaves the list as it is.
        if (requestCode == REQUEST_LOCATION && ObservableLocationService.hasPermission(this)) {
            // Rebuilding right away removes the permission card before the lookup finishes.
            showLocations()
            locate()
        }
    }

    /**
     * Finds the weather location at the device's location, adds it to the user's locations and
     * shows the weather there.
     */
    private fun locate() {
        val weather = MobileLocalNews.getWeatherModule()
        // Cancels a lookup that is still running, so two results cannot both be applied.
        locating?.unsubscribe()
        // The geo search runs on the io scheduler, and only its first channel is used. The result
        // is applied on the main thread because it updates the adapter.
        locating = ObservableLocationService(this).getLocation(LOCATE_SECONDS, TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .flatMap { weather.searchByGeo(it, applicationContext).first() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ channel ->
                    MobileLocalNews.getPushModule().pushManager.weatherManager.addChannel(channel, true)
                    // After the channel is subscribed, it becomes the user's channel. The rebuild
                    // then lists it.
                    weather.state.setUserActivatedChannelId(channel.id)
                    showLocations()
                }, { Timber.w(it, "No weather location found for the device's location") })
    }

    companion object {
        /**
         * The request code that onRequestPermissionsResult matches against.
         */
        private const val REQUEST_LOCATION = 7
        private const val LOCATE_SECONDS = 30

        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, ChannelSelectionActivity::class.java)
    }
}
