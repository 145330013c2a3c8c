package com.obdaro.android.mln.application.loading

import java.util.concurrent.Callable

import rx.Single

/**
 * The loading time elapsed when the Single is subscribed, for `Single.defer`.
 */
val startTimeCallable: Callable<Single<Long>> = Callable { Single.just(AppLoadingActivity.getElapsedMs()) }
