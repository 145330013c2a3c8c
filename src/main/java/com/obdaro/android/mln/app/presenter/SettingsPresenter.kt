/*
 * Configures a settings screen from push support, weather content, stored settings and debug mode,
 * and writes user changes back to the weather state and the view. Values that decide what to hide
 * are read once at construction; attachView pushes all of them to the view, and the later setters
 * update the view only while one is attached, since it is held weakly.
 */
package com.obdaro.android.mln.app.presenter

import android.os.Build

import com.obdaro.android.mln.app.data.CurrentWeatherState
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.app.injection.WeatherModule
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.util.RxDataUtils
import com.obdaro.mlndata.weather.service.WeatherService
import com.google.common.base.Strings
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

import timber.log.Timber

class SettingsPresenter(settings: SettingRetriever,
                        private val pushModule: PushModule,
                        weatherModule: WeatherModule,
                        inDebugMode: Boolean) {
    private val isWeatherPresent = weatherModule.isWeatherContentPresent
    /**
     * The cast throws if the module's state is of another type.
     */
    private var weatherState = weatherModule.state as CurrentWeatherState

    interface SettingsView {

        fun hidePushPreference()

        fun hideWeatherPreference()

        fun hideContactSupport()

        fun hidePushSwitch()

        fun hideSoundVibrate()

        fun hidePushSettings()

        fun setDebugMode(shouldShow: Boolean)

        fun setPushOptionsEnabled(shouldEnable: Boolean)

        fun setPushEnabled(shouldEnable: Boolean)

        fun updateSelectedUnits(units: WeatherService.Units)

        fun hideDoAppBranding(shouldHide: Boolean)

    }

    private var inDebugMode: Boolean = false
    private var viewRef: SettingsView? by WeakRef<SettingsView>(null)
    /**
     * Computed once, so a later change in push capability is not seen until a new presenter is
     * built.
     */
    private val isPushAvailable: Boolean = PushModule.canCustomizeAlerts(pushModule, weatherModule)
    /**
     * Contact support is hidden when SUPPORT_EMAIL is absent or empty.
     */
    private val shouldHideContactSupport: Boolean = (Strings
            .isNullOrEmpty(settings.getSettingForKey("SUPPORT_EMAIL").orNull()))
    /**
     * The setting is read as a boolean string and defaults to false when missing.
     */
    private val shouldHideDoAppBranding: Boolean = (settings
            .getSettingForKey("HIDE_DOAPP_BRANDING", RxDataUtils.STRING_AS_BOOLEAN).or(false)!!)

    init {
        // The constructor argument replaces the false default, since the property initializer
        // above runs before this block.
        this.inDebugMode = inDebugMode
    }

    fun setPushEnabled(shouldEnable: Boolean) {
        viewRef?.setPushEnabled(shouldEnable)
        // Option availability ignores shouldEnable and needs both app push support and the push
        // manager reporting push enabled.
        viewRef?.setPushOptionsEnabled(shouldEnablePushOptions())
    }

    private fun shouldEnablePushOptions(): Boolean {
        return ((pushModule).doesAppSupportPush()
                && (pushModule).pushManager.isPushEnabled())
    }

    fun attachView(view: SettingsView) {
        this.viewRef = view
        if (!isPushAvailable) {
            view.hidePushPreference()
        } else {
            val pushEnabled = (pushModule.pushManager
                    .isPushEnabled())
            view.setPushEnabled(pushEnabled)
            // Here the options follow the push manager alone, without the app support check that
            // setPushEnabled applies.
            view.setPushOptionsEnabled(pushEnabled)

            // On API 26 and above sound, vibration and the push switch are hidden; older versions
            // hide the push settings entry instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                view.hideSoundVibrate()
                view.hidePushSwitch()
            } else {
                view.hidePushSettings()
            }
        }
        if (!isWeatherPresent) {
            view.hideWeatherPreference()
        }
        if (shouldHideContactSupport) {
            view.hideContactSupport()
        }
        val temperatureUnit = weatherState.getTemperatureUnit()
        view.updateSelectedUnits(temperatureUnit)
        view.hideDoAppBranding(shouldHideDoAppBranding)

        view.setDebugMode(inDebugMode)
    }

    fun detachView() {
        viewRef = null
    }

    fun setWeatherUnits(units: WeatherService.Units) {
        // The unit is saved even with no view attached; only the view update is skipped.
        weatherState.setTemperatureUnit(units)
        Timber.e("viewRef==null -> ${viewRef == null}")
        viewRef?.updateSelectedUnits(units)
    }

    fun setDebugMode(shouldEnableDebug: Boolean) {
        // The view is told only when the mode actually changes.
        if (inDebugMode != shouldEnableDebug) {
            inDebugMode = shouldEnableDebug
            viewRef?.setDebugMode(inDebugMode)
        }
    }
}
