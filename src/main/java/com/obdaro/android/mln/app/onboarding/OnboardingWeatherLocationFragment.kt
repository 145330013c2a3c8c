/*
 * Hosts the weather location step of onboarding as the View of OnboardingWeatherLocationPresenter.
 * onCreate builds the presenter with channel search, location and permission interactors. The
 * permission interactor keeps this fragment so it can make the request, and
 * onRequestPermissionsResult routes the answer back to it. The view is attached only between
 * onStart and onStop, and the buttons and the alerts switch call into the presenter. When the step
 * completes, the presenter calls back publishUpdate, which writes the chosen channel to the
 * weather manager before the activity moves on.
 */
package com.obdaro.android.mln.app.onboarding

import android.location.Location
import android.os.Bundle
import android.support.annotation.ColorInt
import android.support.v4.app.Fragment
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.onboarding.interactor.ChannelSearchInteractor
import com.obdaro.android.mln.app.onboarding.interactor.LocationInteractor
import com.obdaro.android.mln.app.onboarding.interactor.PermissionInteractor
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError

/**
 * Onboarding's last step when the app has weather alerts: the weather location to get alerts
 * for, found from the device's location once the user allows it. Finishing adds that location to
 * the user's weather locations, followed for alerts unless the user turned them off here.
 */
class OnboardingWeatherLocationFragment : Fragment(), OnboardingWeatherLocationPresenter.View {

    /**
     * Typed as Impl rather than the interface, because only Impl has the
     * onRequestPermissionsResult that results are forwarded to.
     */
    private lateinit var permissions: PermissionInteractor.Impl
    private lateinit var presenter: OnboardingWeatherLocationPresenter
    /**
     * Not saved in instance state, so a recreated fragment starts again at false.
     */
    private var completed = false

    private lateinit var locationName: TextView
    private lateinit var locationButton: Button
    private lateinit var loading: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = requireContext()
        permissions = PermissionInteractor.Impl(this)
        presenter = OnboardingWeatherLocationPresenter(
                ChannelSearchInteractor.Impl(context, MobileLocalNews.getWeatherModule()),
                LocationInteractor.Impl(context),
                permissions)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_onboarding_weather_location, container, false)
        locationName = view.findViewWithError(R.id.location_name)
        locationButton = view.findViewWithError(R.id.location_button)
        loading = view.findViewWithError(R.id.loading_spinner)
        val alerts = view.findViewWithError<SwitchCompat>(R.id.alerts_switch)
        val nextButton = view.findViewWithError<Button>(R.id.next_button)
        // Without arguments the text colour falls back to 0, which is a fully transparent colour
        // int.
        nextButton.setTextColor(arguments?.getInt(EXTRA_TINT) ?: 0)

        locationButton.setOnClickListener { presenter.requestLocationPermission() }
        nextButton.setOnClickListener { presenter.complete() }
        alerts.setOnCheckedChangeListener { _, checked -> presenter.setEnableAlerts(checked) }
        // The change listener fires only on later changes, so the switch's initial checked state
        // from the layout is passed to the presenter here.
        presenter.setEnableAlerts(alerts.isChecked)
        return view
    }

    override fun onStart() {
        super.onStart()
        presenter.attachView(this)
    }

    override fun onStop() {
        presenter.detach()
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The interactor returns false for other request codes, or when it has no request open,
        // and those results go to the default handling.
        if (!this.permissions.onRequestPermissionsResult(requestCode)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun showLoading(isLoading: Boolean) {
        loading.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun setSelected(channel: WeatherContentChannel?) {
        locationName.text = channel?.name ?: getString(R.string.onboarding_weather_no_location)
    }

    override fun disableLocationButton() {
        locationButton.isEnabled = false
    }

    /**
     * The presenter may end the step more than once (a lookup finishing after the user did);
     * onboarding moves on once.
     */
    override fun complete() {
        if (!completed) {
            completed = true
            // The update is published before continueOnboarding, because on the last page that
            // call finishes the activity.
            presenter.publishUpdate()
            (activity as OnboardingActivity).continueOnboarding()
        }
    }

    override fun publishUpdate(location: Location?, selectedChannel: WeatherContentChannel?, enableAlerts: Boolean, resolvedChannel: WeatherContentChannel?) {
        // A channel the user picked wins over the one resolved from the location. With neither,
        // nothing is saved.
        val channel = selectedChannel ?: resolvedChannel ?: return
        val weatherManager = MobileLocalNews.getPushModule().pushManager.weatherManager
        weatherManager.addChannel(channel, true)
        // Alerts are followed only when the switch was on and the channel supports push. For
        // example, a channel with isPushEnabled false is added but left unsubscribed.
        weatherManager.setSubscribed(channel.id, enableAlerts && channel.isPushEnabled)
    }

    companion object {
        private const val EXTRA_TINT = "EXTRA_TINT"

        @JvmStatic
        fun newInstance(@ColorInt tint: Int): OnboardingWeatherLocationFragment = OnboardingWeatherLocationFragment().apply {
            arguments = Bundle().apply { putInt(EXTRA_TINT, tint) }
        }
    }
}
