/*
 * Sets Sentry up from a DSN, tags both the context and the stored client with app and device
 * details, optionally wraps one thread's uncaught exception handler, and plants SenTree so later
 * Timber logs become breadcrumbs. On a crash the wrapper builds a fatal event. setThrowableData
 * fills in the message, the exception chain, the transaction and the fingerprint, using
 * getCulprits to find stack frames whose class names match APP_REGEX. setChannelExtras adds
 * weather and push subscription details once loading is complete. The event is captured before the
 * original handler runs.
 */
package com.obdaro.android.mln.session.sentry

import android.content.Context
import android.os.Build
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.app.data.CurrentWeatherState
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.app.injection.WeatherModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.debug.DebugUtils
import com.google.common.base.Predicate
import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory
import io.sentry.event.Breadcrumb
import io.sentry.event.Event
import io.sentry.event.EventBuilder
import io.sentry.event.User
import io.sentry.event.interfaces.ExceptionInterface
import io.sentry.event.interfaces.SentryException
import java.util.ArrayDeque
import java.util.regex.Pattern
import rx.exceptions.CompositeException
import timber.log.Timber

class SentryManager {
	companion object {

		/**
		 * matches() requires the whole class name to fit, so frames from other packages never
		 * count as culprits.
		 */
		private val APP_REGEX = Pattern.compile("com.obdaro.*")

		@JvmStatic
		fun addBreadcrumb (crumble: Breadcrumb) {
			Sentry.getContext().recordBreadcrumb(crumble)
		}

		/**
		 * Initialize Sentry with a DSN.
		 *
		 * @param context Context to use.
		 * @param dsn     Data Source Name of your project in Sentry.
		 * @param thread  Thread whose uncaught exception handler is wrapped to report to Sentry, if any.
		 */
		@JvmStatic
		fun configureSentry(context: Context, dsn: String, thread: Thread?) {
			// This must come first: the tag loop and the release assignment below act on the
			// client this call stores.
			Sentry.init(dsn, AndroidSentryClientFactory(context))

			val baseContextMap = mapOf(
					"AppId" to "1892",
					"AppName" to "CNR",
					"BuildDate" to "July 09 2018",
					"BuildNumber" to BuildConfig.VERSION_CODE.toString(),
					"DeviceBrand" to Build.BRAND,
					"DeviceType" to Build.DISPLAY,
					"AndroidApi" to Build.VERSION.SDK_INT.toString(),
					"MinorRelease" to "v${BuildConfig.VERSION_NAME}",
					"MajorRelease" to "v${BuildConfig.VERSION_NAME}".split(".").subList(0, Math.min(3, "v${BuildConfig.VERSION_NAME}".split(".").size)).joinToString(separator = ".")
			).toMutableMap()

			val debugAppId = MobileLocalNews.getAppId()
			// DebugAppId is tagged only when the runtime app id differs from the fixed AppId
			// value.
			if (!"1892".equals(debugAppId))
				baseContextMap.put("DebugAppId", debugAppId)


			// Clears tags already on the context, so a repeated call leaves only the current map's
			// tags there.
			Sentry.getContext().clearTags()
			Sentry.getStoredClient()
			// Each tag is written to both the context and the stored client.
			for ((key, value) in baseContextMap) {
				Sentry.getContext().addTag(key, value)
				Sentry.getStoredClient().addTag(key, value)
			}
			Sentry.getStoredClient().release = "v${BuildConfig.VERSION_NAME}"

			// wrap the exception handler after sentry has been initialized with the
			// default uncaught exception handler
			thread?.let {
				// The existing handler is read before being replaced, so the wrapper can delegate
				// to it after reporting.
				val originalHandler = it.uncaughtExceptionHandler
				it.uncaughtExceptionHandler = object : Thread.UncaughtExceptionHandler {
					override fun uncaughtException(crashedThread: Thread, throwable: Throwable) {
						val eventBuilder = EventBuilder()
						eventBuilder.withLevel(Event.Level.FATAL)

						val ctx = Sentry.getContext()
						// The user is set on the shared context at crash time and is identified
						// only by the UUID.
						ctx.setUser(User(MobileLocalNews.getUUID(context), null, null, null))

						setThrowableData(eventBuilder, throwable)

						// The modules are read only after loading completes; a crash before that
						// produces an event without channel extras.
						if (MobileLocalNews.isLoadingComplete()) {
							val wxModule = MobileLocalNews.getWeatherModule()
							val pushModule = MobileLocalNews.getPushModule()
							setChannelExtras(eventBuilder, wxModule, pushModule)
						}

						// The event is handed to Sentry first, because the original handler runs
						// next and may end the process.
						Sentry.capture(eventBuilder)
						originalHandler.uncaughtException(crashedThread, throwable)
					}
				}
			}

			Timber.plant(SenTree())
		}

		@JvmStatic
		private fun setChannelExtras(eventBuilder: EventBuilder, wxModule: WeatherModule, pushModule: PushModule) {
			// This assumes the weather module's state is a CurrentWeatherState; the cast throws
			// for any other type.
			val wxChannelState = wxModule.state as CurrentWeatherState
			// The resolved location channel is preferred over the default channel, and below, the
			// user-activated id is preferred over that channel's id.
			val wxChannel = if (wxChannelState.resolvedLocationChannel.isPresent) {
				wxChannelState.resolvedLocationChannel.get()
			} else {
				wxChannelState.defaultChannel
			}
			val selectedChannelId = if (wxChannelState.userActivatedChannelId.isPresent) {
				wxChannelState.userActivatedChannelId.get()
			} else {
				wxChannel.id
			}


			val pushManager = pushModule.pushManager
			eventBuilder.withExtra("PushEnabled", pushManager.isPushEnabled)
			val wxManager = pushManager.weatherManager

			// Every weather subscription is listed, subscribed or not, with both the channel-level
			// and the user-level push flag.
			val wxChannels = wxManager.allSubscriptions.map {
				return@map "${it.channel.name} (${it.channel.id}) channelPush:${it.channel.isPushEnabled}, userPush:${it.isSubscribed}"
			}

			eventBuilder.withExtra("DetectedChannel", wxChannel.toString())
			eventBuilder.withExtra("SelectedChannelId", selectedChannelId)
			// Empty lists are skipped, so the event never carries an empty extra.
			if (!wxChannels.isEmpty()) eventBuilder.withExtra("WeatherChannels", wxChannels)
			val topicManager = pushManager.topicManager

			// Unlike the weather list, only subscribed topics are kept; unsubscribed ones map to
			// null and mapNotNull drops them.
			val topicChannels = topicManager.allSubscriptions
					.mapNotNull {
						return@mapNotNull if (it.isSubscribed)
							"${it.channel.name} (${it.channel.id}) userPush:${it.isSubscribed}"
						else null
					}
			if (!topicChannels.isEmpty()) eventBuilder.withExtra("TopicChannels", topicChannels)
		}

		@JvmStatic
		private fun setThrowableData(eventBuilder: EventBuilder, throwable: Throwable) {
			// For example, this gives "java.lang.IllegalStateException: boom (Uncaught
			// Exception)".
			eventBuilder.withMessage("$throwable (Uncaught Exception)")

			val culprit = getTransactionName(throwable)

			if (culprit != null) {
				eventBuilder.withTransaction(culprit)
			}

			// The extracted chain is reversed before it is wrapped, so the interface receives it
			// in the opposite order.
			val exceptions = SentryException.extractExceptionQueue(throwable)
			val exceptionInterface = ExceptionInterface(ArrayDeque(exceptions.reversed()))

			eventBuilder.withSentryInterface(exceptionInterface)

			// don't set the fingerprint unless we can determine the culprit
			// this will group the error by the culprit

			getFingerprints(throwable)?.let {
				eventBuilder.withFingerprint(it)
			}

			// Heap details are attached only for OutOfMemoryError, and only when DebugUtils
			// returns a non-null value.
			if (throwable is OutOfMemoryError) {
				val mem = DebugUtils.getHeapDebugInfo()
				if (mem != null) {
					eventBuilder.withExtra("Heap Info", mem)
				}
			}
		}

		/**
		 * Gets the culprit for the transaction, remembering that we only care about our own code
		 */
		@JvmStatic
		private fun getTransactionName(throwable: Throwable): String? {
			var transaction: String? = null
			// Inner exceptions are checked in order and each match overwrites the last, so when
			// inner A and inner B both have app frames, B's first frame wins.
			if (throwable is CompositeException) {
				throwable.exceptions.forEach { e ->
					val culprits = getCulprits(e)
					if (!culprits.isEmpty()) {
						transaction = culprits[0]
					}
				}
			} else {
				val culprits = getCulprits(throwable)
				// culprits[0] is the first matching frame of the top-level throwable's stack, or
				// of its nearest cause if that stack has none.
				if (!culprits.isEmpty()) transaction = culprits[0]
			}

			return transaction
		}

		@JvmStatic
		private fun getCulprits(throwable: Throwable?): List<String> {
			val culprits = mutableListOf<String>()
			var t = throwable
			val predicate = object : Predicate<String?> {
				override fun apply(input: String?): Boolean {
					// Null or blank class names never match.
					return if (input.isNullOrBlank()) {
						false
					} else {
						APP_REGEX.matcher(input).matches()
					}

				}
			}
			// Follows the cause chain, appending every matching frame of each throwable, so the
			// outermost throwable's frames come first.
			while (t != null) {
				val stack = t.stackTrace
				for (stackTraceElement in stack) {
					if (predicate.apply(stackTraceElement.className)) {
						// This produces entries like "com.obdaro.Foo.run (Foo.kt:42)"; a missing
						// file name appears as "null".
						culprits.add("${stackTraceElement.className}.${stackTraceElement.methodName} (${stackTraceElement.fileName}:${stackTraceElement.lineNumber})")
					}
				}
				t = t.cause
			}
			return culprits
		}

		/**
		 * Being verbose with the fingerprint to ensure that we have a unique fingerprint for grouping
		 * these errors. Returns null when no culprit in our own code is found.
		 */
		@JvmStatic
		private fun getFingerprints(throwable: Throwable): List<String>? {
			var fingerprint: MutableList<String>? = mutableListOf<String>()
			if (throwable is CompositeException) {
				// Each culprit frame of each inner exception becomes one entry, prefixed with that
				// inner exception's simple class name, e.g. "IOException from com.obdaro.Foo.run
				// (Foo.kt:42)".
				throwable.exceptions.forEach { e ->
					fingerprint!!.addAll(getCulprits(e)
							.map { "${e.javaClass.simpleName} from $it" })

				}
			} else {
				fingerprint!!.addAll(getCulprits(throwable)
						.map { "${throwable.javaClass.simpleName} from $it" })
			}
			// An empty list becomes null, so the caller skips withFingerprint and Sentry groups
			// the event by its default rules.
			if (fingerprint!!.isEmpty()) fingerprint = null
			return fingerprint
		}
	}
}
