/*
 * Installs the loaded ad module on the app object when loading results are applied, so later ad
 * requests use it.
 */
package com.obdaro.android.mln.application.loading

import com.obdaro.android.mln.app.injection.AdModule
import com.obdaro.android.mln.application.MobileLocalNews

/**
 * Makes the loaded ad module the app's.
 */
class AdModuleApplier(private val adModule: AdModule) : LoadingResult.Applier {
    override fun applyLoadingResult(activity: AppLoadingActivity) {
        MobileLocalNews.getInstance(activity).setAdModule(adModule)
    }
}
