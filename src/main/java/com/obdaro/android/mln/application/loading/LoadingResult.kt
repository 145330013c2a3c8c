package com.obdaro.android.mln.application.loading

/**
 * What one loader produced, to be applied to the app by the loading activity once every loader
 * is done. The tag and start time tell in the log which loader it was and how long it took.
 */
class LoadingResult(val tag: String, val startMs: Long, private val applier: Applier) {

    interface Applier {
        fun applyLoadingResult(activity: AppLoadingActivity)
    }

    /**
     * The applier runs only when the loading activity applies the result, so a loader never
     * changes the app while it is still loading.
     */
    fun apply(activity: AppLoadingActivity) = applier.applyLoadingResult(activity)
}
