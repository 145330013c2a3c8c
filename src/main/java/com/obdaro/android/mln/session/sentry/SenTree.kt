/*
 * Forwards Timber log calls above debug priority to Sentry as breadcrumbs, each carrying the
 * message, a level mapped from the Android priority and the current time; the tag and throwable
 * are not recorded.
 */
package com.obdaro.android.mln.session.sentry

import android.util.Log
import io.sentry.Sentry
import io.sentry.event.Breadcrumb
import io.sentry.event.BreadcrumbBuilder
import java.util.Date
import timber.log.Timber

class SenTree : Timber.Tree() {

	@Suppress("CascadeIf")
	private fun getSentryLevelForLogLevel(logLevel: Int): Breadcrumb.Level = when (logLevel) {
		Log.DEBUG, Log.VERBOSE -> Breadcrumb.Level.DEBUG
		Log.INFO -> Breadcrumb.Level.INFO
		Log.WARN -> Breadcrumb.Level.WARNING
		Log.ERROR -> Breadcrumb.Level.ERROR
		else -> Breadcrumb.Level.INFO
	}

	override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
		// Only INFO, WARN, ERROR and ASSERT pass, so ASSERT (7) falls to the else branch and
		// becomes an INFO breadcrumb.
		if (priority > Log.DEBUG)
			Sentry.getContext().recordBreadcrumb(
			BreadcrumbBuilder().run {
				setLevel(getSentryLevelForLogLevel(priority))
				setMessage(message)
				setTimestamp(Date())
				build()
			}
		)
	}
}
