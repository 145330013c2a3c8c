/*
 * Drives the onboarding step that picks a weather channel from the device location: a permission
 * grant leads to a location lookup, a found location leads to a geographic channel search, and the
 * first channel found becomes the selection. userIntent records whether the user is idle, choosing
 * or ending, and decides whether each callback selects a channel or closes the view. The view is
 * held weakly and may come and go; detach cancels both lookups and attachView restarts whichever
 * was in flight from the stored loading flags and location. Completion can wait until the
 * permission, location and channel chain settles.
 */
package com.obdaro.android.mln.app.onboarding

import android.location.Location

import com.obdaro.android.mln.app.onboarding.interactor.ChannelSearchInteractor
import com.obdaro.android.mln.app.onboarding.interactor.LocationInteractor
import com.obdaro.android.mln.app.onboarding.interactor.PermissionInteractor
import com.obdaro.android.mln.app.onboarding.interactor.PermissionState
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

import timber.log.Timber

class OnboardingWeatherLocationPresenter(
        private val channelSearch: ChannelSearchInteractor,
        private val locationLookup: LocationInteractor,
        permissionInteractor: PermissionInteractor) : ChannelSearchInteractor.Receiver,
        LocationInteractor.Receiver,
        PermissionInteractor.Receiver {
    enum class UserIntent {
        IDLE,
        CHOOSING,
        ENDING
    }

    private val permissionInteractor: PermissionInteractor by CheckedWeakRef(permissionInteractor)
    private var viewRef: View? by WeakRef(null)

    private var userIntent: UserIntent = UserIntent.IDLE
    private var nearbyList: List<WeatherContentChannel> = listOf()
    private var selectedChannel: WeatherContentChannel? = null
    private var enableAlerts: Boolean = false
    /**
     * Set when a location lookup starts and cleared by onLocation; attachView reads it to restart
     * a lookup cancelled by detach.
     */
    private var isLoadingLocation: Boolean = false
    /**
     * Set when a channel search starts and cleared by onChannelsFound; attachView restarts the
     * search from the stored location when it is still set.
     */
    private var isLoadingChannels: Boolean = false
    private var location: Location? = null

    /**
     * Not cached: each read asks the interactor again, so every check sees the state at the moment
     * it runs.
     */
    private val permissionState: PermissionState
        get() = permissionInteractor.permissionState()

    fun attachView(view: View) {
        viewRef = view
        view.setSelected(selectedChannel)
        publishLoadingState()
        // Restarts the lookup that detach cancelled.
        if (isLoadingLocation) {
            getLocation()
        } else if (isLoadingChannels) {
            location?.let { getChannels(it) }
        }

        when (userIntent) {
            UserIntent.ENDING -> {
                // In ENDING the view closes at once unless a permission prompt is open or a
                // granted lookup is still running, in which case a later callback calls complete;
                // for example GRANTED with isLoadingChannels true waits for onChannelsFound.
                val isPerformingLocationWork = (permissionState == PermissionState.GRANTED
                        && (isLoadingLocation || isLoadingChannels))
                if (permissionState != PermissionState.REQUESTED && !isPerformingLocationWork) {
                    view.complete()
                }
            }
            else -> {}
        }

    }

    fun detach() {
        viewRef = null
        // Cancels pending lookups so callbacks do not arrive for a view that is gone; attachView
        // starts them again.
        locationLookup.cancel()
        channelSearch.cancel()
    }

    fun requestLocationPermission() {
        // Request permission or attempt to get location
        if (permissionState == PermissionState.NONE) {
            // NONE asks for permission and GRANTED starts the lookup; any other state only
            // disables the button.
            getPermission()
        } else if (permissionState == PermissionState.GRANTED) {
            getLocation()
        }
        viewRef?.disableLocationButton()
    }

    fun complete() {
        userIntent = UserIntent.ENDING
        // Without permission, completion waits: onPermissionResult completes on denial, and on
        // grant the lookup chain completes from onLocation or onChannelsFound.
        if (permissionState == PermissionState.NONE) {
            getPermission()
        } else {
            viewRef?.complete()
        }
    }

    fun setEnableAlerts(enable: Boolean) {
        enableAlerts = enable
    }

    fun publishUpdate() {
        // resolvedChannel is always the first search result, or null before any search or after an
        // empty one; selectedChannel can differ because results arriving in ENDING do not update
        // it.
        viewRef?.publishUpdate(location, selectedChannel, enableAlerts, nearbyList.firstOrNull())
    }

    override fun onChannelsFound(channels: List<WeatherContentChannel>) {

        nearbyList = channels
        isLoadingChannels = false

        // Null when the search returns nothing, which clears the selection in IDLE and CHOOSING.
        val channel = nearbyList.firstOrNull()

        Timber.d("onChannelsFound(${channels.size}) - $channel")

        when (userIntent) {
            UserIntent.IDLE -> {
                // we haven't chosen to move anywhere, set the current location
                viewRef?.setSelected(channel)
                selectedChannel = channel
            }
            UserIntent.CHOOSING -> {
                // we've made a selection, still display the current location
                viewRef?.setSelected(channel)
                selectedChannel = channel
            }
            // The earlier selection is kept; the new results only reach the view through
            // publishUpdate.
            UserIntent.ENDING -> {
                // the user has selected a location, finish and return
                viewRef?.complete()
            }
        }

        publishLoadingState()
    }

    override fun onLocation(location: Location?) {
        // Stored even when null, so a failed lookup also drops the location attachView would use
        // to restart a channel search.
        this.location = location
        isLoadingLocation = false

        Timber.d("onLocation - $location")
        if (location != null) {
            getChannels(location)
        } else {
            // A missing location closes the view only when ending; idle and choosing leave the
            // view as it is.
            if (userIntent != UserIntent.CHOOSING) {
                when (userIntent) {
                    UserIntent.ENDING -> viewRef?.complete()
                    else -> {}
                }
            }
        }
    }

    override fun onPermissionResult(granted: Boolean) {
        Timber.d("onPermissionResult($granted)")
        // Get location if we can, or stop if we can't
        if (granted) {
            getLocation()
        } else if (userIntent == UserIntent.ENDING) {
            viewRef?.complete()
        }
        // An answer while idle means the user is choosing a location; ENDING stays.
        userIntent = when (userIntent) {
            UserIntent.IDLE -> UserIntent.CHOOSING
            UserIntent.CHOOSING -> UserIntent.CHOOSING
            else -> userIntent
        }
        publishLoadingState()
    }

    private fun getPermission() {
        // Callers check for NONE first; any other state is treated as misuse and throws.
        if (permissionState != PermissionState.NONE) {
            throw IllegalStateException("Attempted to request permission when a request was already made")
        }
        Timber.d("Get permission")
        permissionInteractor.requestPermission(this)
        publishLoadingState()
    }

    private fun getLocation() {
        if (permissionState != PermissionState.GRANTED) {
            throw IllegalStateException("Attempted to request location without having permission")
        }
        Timber.d("getLocation")
        // Set before the lookup starts so that a callback delivered during getLocation clears it
        // rather than being overwritten afterwards.
        isLoadingLocation = true
        publishLoadingState()
        locationLookup.getLocation(this)
    }

    private fun getChannels(location: Location) {
        Timber.d("getChannels(%s)", location)
        isLoadingChannels = true
        publishLoadingState()
        channelSearch.searchByGeo(location, this)
    }

    private fun publishLoadingState() {
        val isEnding = userIntent == UserIntent.ENDING
        // The loading indicator follows only whether the user is ending, not the loading flags:
        // shown in ENDING, hidden otherwise.
        viewRef?.showLoading(isEnding)
    }


    interface View {
        fun showLoading(isLoading: Boolean)
        fun setSelected(channel: WeatherContentChannel?)
        fun disableLocationButton()
        fun complete()
        fun publishUpdate(location: Location?, selectedChannel: WeatherContentChannel?, enableAlerts: Boolean, resolvedChannel: WeatherContentChannel?)
    }

}
