/*
 * Holds the ad configuration, the ad manager and the latest front-page and app-open ads, which
 * AdUpdater variants write into the module. The front-page ad stays readable through its getter,
 * while the app-open ad is handed out once by consumeAppOpen.
 */
package com.obdaro.android.mln.app.injection

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdResponse

class AdModule(config: AdConfiguration, manager: AdManager) {

    val config: AdConfiguration = config

    val frontPageNativeAd: AdResponse.Stream?
        get() = _frontPageNativeAd

    val manager: AdManager = manager

    private var _frontPageNativeAd: AdResponse.Stream? = null

    private var appOpenNativeAd: AdResponse.AppOpen? = null

    sealed class AdUpdater{
        object EMPTY : AdUpdater()

        class FrontPage(val ad: AdResponse.Stream) : AdUpdater()

        class AppOpen(val ad: AdResponse.AppOpen) : AdUpdater()

        /**
         * Each variant writes only its own slot, replacing any ad already stored there.
         */
        fun apply(adModule: AdModule) {
            /**
             * EMPTY has no effect.
             */
            when (this) {
                is AppOpen -> adModule.appOpenNativeAd = ad
                is FrontPage -> adModule._frontPageNativeAd = ad
                EMPTY -> Unit
            }
        }

    }

    /**
     * Clears the slot after reading, so a second call returns null until another AppOpen updater
     * is applied.
     */
    fun consumeAppOpen(): AdResponse.AppOpen? {
        val ret = appOpenNativeAd
        appOpenNativeAd = null
        return ret
    }
}
