/*
 * Installs the push module it was built with into the app when the loading activity applies this
 * result.
 */
package com.obdaro.android.mln.application.loading

import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.application.MobileLocalNews

/**
 * Makes the loaded push module the app's.
 */
class PushModuleApplier(private val module: PushModule) : LoadingResult.Applier {
    override fun applyLoadingResult(activity: AppLoadingActivity) {
        MobileLocalNews.getInstance(activity).setPushModule(module)
    }
}
