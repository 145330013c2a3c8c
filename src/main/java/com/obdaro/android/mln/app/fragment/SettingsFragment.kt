/*
 * Shows the app's settings screen from a preference XML resource, stored in the app's private
 * shared preferences, and passes switch and list changes and row taps to a SettingsPresenter
 * supplied by the host activity. The presenter updates the screen through the SettingsView
 * methods, which hide categories or rows, set switch and unit values, and add or remove a debug
 * menu row. The presenter is fetched in onActivityCreated, attached in onResume and detached in
 * onPause. Contact support collects process and logcat output on an io thread, writes it to a temp
 * file and attaches it to an e-mail chooser on the main thread.
 */
package com.obdaro.android.mln.app.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceCategory
import android.preference.PreferenceFragment
import android.preference.SwitchPreference
import android.provider.Settings
import android.support.v4.app.ShareCompat
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.Toast

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.PushCustomizationActivity
import com.obdaro.android.mln.app.presenter.SettingsPresenter
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.debug.DebugActivity
import com.obdaro.android.mln.debug.DebugUtils
import com.obdaro.android.mln.push.PushUtils
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.settings.OssInfoActivity
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.weather.service.WeatherService
import com.google.common.base.Optional
import com.google.common.base.Preconditions
import com.google.common.base.Throwables

import java.io.File
import java.io.IOException
import java.nio.charset.Charset

import okio.Okio

import rx.Observable
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func0
import rx.schedulers.Schedulers

/**
 * Acts as its own change and click listener: onCreate registers it on the rows it handles, and
 * setDebugMode registers it on the debug row it creates.
 */
class SettingsFragment : PreferenceFragment(), Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, View.OnClickListener, SettingsPresenter.SettingsView {


    override fun onClick(v: View?) {
    }

    /**
     * Dispatches on the row key. Returning true lets the framework store the new value for every
     * key, including unknown keys, which are only logged.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        val session = MLNSession.getExistingInstance(activity)
        val key = preference.key
        when (key) {
            pushSwitch.key -> {
                val optedIn = newValue as Boolean

                // The session is opted in or out before the presenter is told, so the presenter
                // sees the new push state only after the opt-in or opt-out call has returned.
                if (optedIn) {
                    PushUtils.optIn(session)
                } else {
                    PushUtils.optOut(session)
                }

                presenter.setPushEnabled(optedIn)
            }

            tempUnits.key -> {
                val value = newValue as String
                var units: WeatherService.Units
                // Maps the list entry to units. For example, a value equal to celsiusValue gives
                // METRIC. Any other string throws, so the list values in the preference XML must
                // be exactly these two resource strings.
                if (value == celsiusValue) {
                    units = WeatherService.Units.METRIC
                } else if (value == fahrenheitValue) {
                    units = WeatherService.Units.IMPERIAL
                } else {
                    throw java.lang.IllegalArgumentException("Unknown units value:" + value)
                }
                presenter.setWeatherUnits(units)

            }

            else -> {
                timber.log.Timber.e("Unknown preference:${preference.key}: -> val:$newValue")
            }

        }

        return true
    }

    /**
     * Each key is compared in order, and only the first match runs. The debug branch uses the key
     * of debugPreference, which stays null until setDebugMode first creates that row. Returning
     * true marks the tap as handled.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {

        val settingsRetriever = MobileLocalNews.getSettingRetriever()
        val key = preference.key
        when (key) {
            customizeAlerts.key -> {
                launchAlertCustomization()
            }
            pushSettings.key -> {
                launchSystemSettings()
            }
            contactSupport.key -> {
                launchContactSupport(settingsRetriever)
            }
            appVersion.key -> {
                appVersionHit()
            }
            termsOfService.key -> {
                launchTermsOfService(settingsRetriever)
            }
            privacyPolicy.key -> {
                launchPrivacyPolicy(settingsRetriever)
            }
            openSource.key -> {
                launchOSS()
            }
            devTeam.key -> {
                launchDevTeamSite()
            }
            debugPreference?.key -> {
                launchDebugMenu()
            }
        }
        return true
    }

    /**
     * Reverse of the mapping in onPreferenceChange: METRIC selects celsiusValue and IMPERIAL
     * selects fahrenheitValue. Setting the value also stores it in the shared preferences.
     */
    override fun updateSelectedUnits(units: WeatherService.Units) {
        val unitValue = when (units) {
            WeatherService.Units.IMPERIAL -> fahrenheitValue
            WeatherService.Units.METRIC -> celsiusValue
            else -> {
                throw IllegalArgumentException("Unknown unit:" + units)
            }
        }
        tempUnits.value = unitValue
    }

    /**
     * Removing a category removes every row inside it from the screen.
     */
    override fun hideWeatherPreference() {
        preferenceScreen.removePreference(weatherCategory)
    }

    override fun hideContactSupport() {
        preferenceScreen.removePreference(helpCategory)
    }

    /**
     * All lateinit rows are assigned in onCreate, so reading any of them before onCreate throws.
     */
    lateinit var pushCategory: PreferenceCategory
    lateinit var pushSwitch: SwitchPreference
    lateinit var pushSettings: Preference
    lateinit var pushSound: SwitchPreference
    lateinit var pushVibration: SwitchPreference

    lateinit var customizeAlerts: Preference

    /**
     * The rows stay visible but cannot be toggled while they are disabled.
     */
    override fun setPushOptionsEnabled(enabled: Boolean) {
        pushSound.isEnabled = enabled
        pushVibration.isEnabled = enabled
    }

    override fun hidePushPreference() {
        preferenceScreen.removePreference(pushCategory)
    }

    override fun hidePushSettings() {
        // These remove single rows from the push category and leave the rest of the category in
        // place.
        pushCategory.removePreference(pushSettings)
    }

    override fun hidePushSwitch() {
        pushCategory.removePreference(pushSwitch)
    }

    override fun hideSoundVibrate() {
        pushCategory.removePreference(pushSound)
        pushCategory.removePreference(pushVibration)
    }

    override fun setPushEnabled(enabled: Boolean) {
        pushSwitch.isChecked = enabled
    }

    lateinit var weatherCategory: PreferenceCategory

    lateinit var tempUnits: ListPreference

    lateinit var helpCategory: PreferenceCategory
    lateinit var contactSupport: Preference

    lateinit var infoCategory: PreferenceCategory
    lateinit var appVersion: Preference
    lateinit var termsOfService: Preference

    /**
     * Counts taps on the version row. setDebugMode sets it to CLICKS_TO_ENABLE_DEBUG when debug is
     * on and back to 0 when debug is turned off.
     */
    private var debugClickCount: Int = 0
    /**
     * Kept so that onDestroy can stop a log collection that has not finished.
     */
    private var emailSubscription: Subscription? = null

    lateinit var privacyPolicy: Preference
    lateinit var openSource: Preference


    private lateinit var celsiusValue: String
    private lateinit var fahrenheitValue: String
    private lateinit var presenter: SettingsPresenter

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Throws IllegalStateException when the host activity does not implement Callbacks.
        Preconditions.checkState(activity is Callbacks, "Activity must implement Callbacks")
        presenter = (activity as Callbacks).getSettingsPresenter()
    }

    override fun onResume() {
        super.onResume()
        // Get the flag for debug mode
        if (activity != null) {
            // The debug flag stored in the session is passed to the presenter on every resume,
            // before this view is attached to it.
            val session = MLNSession.getExistingInstance(activity)
            presenter.setDebugMode(session.inDebugMode())
        }
        presenter.attachView(this)
    }

    override fun onPause() {
        super.onPause()
        presenter.detachView()
    }

    override fun onDestroy() {
        // Unsubscribing drops the pending result, so the e-mail chooser is not started after the
        // fragment is destroyed.
        emailSubscription?.unsubscribe()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The file name and mode are set before the XML is inflated, so the rows read and write
        // this named private file.
        preferenceManager.sharedPreferencesName = MobileLocalNews.SHARED_PREFS_NAME
        preferenceManager.sharedPreferencesMode = Context.MODE_PRIVATE
        addPreferencesFromResource(R.xml.preferences)

        celsiusValue = getString(R.string.celsius_value)
        fahrenheitValue = getString(R.string.fahrenheit_value)

        // The keys come from string resources and must match the keys in the preference XML. The
        // casts fail if the XML declares a different preference type.
        pushCategory = findPreference(getString(R.string.PREFS_PUSH_CATEGORY)) as PreferenceCategory
        pushSwitch = findPreference(getString(R.string.ns_news_alerts)) as SwitchPreference
        pushSettings = findPreference(getString(R.string.ns_system_settings))
        customizeAlerts = findPreference(getString(R.string.ns_customize_alerts))
        pushSound = findPreference(getString(R.string.PREFS_SETTINGS_NOTIFICATION_SOUND)) as SwitchPreference
        pushVibration = findPreference(getString(R.string.PREFS_SETTINGS_NOTIFICATION_VIBRATE)) as  SwitchPreference

        weatherCategory = findPreference(getString(R.string.PREFS_WX_CATEGORY)) as PreferenceCategory
        tempUnits = findPreference(getString(R.string.PREFS_SETTING_WEATHER_UNITS)) as ListPreference

        helpCategory = findPreference(getString(R.string.PREFS_SUPPORT_CATEGORY)) as PreferenceCategory
        contactSupport = findPreference(getString(R.string.PREFS_CONTACT_SUPPORT))

        infoCategory = findPreference(getString(R.string.PREFS_ABOUT_CATEGORY)) as PreferenceCategory
        appVersion = findPreference(getString(R.string.PREFS_APP_VERSION))
        termsOfService = findPreference(getString(R.string.PREFS_TERMS_OF_SERVICE))
        privacyPolicy = findPreference(getString(R.string.PREFS_PRIVACY_POLICY))
        openSource = findPreference(getString(R.string.PREFS_OPEN_SOURCE_SOFTWARE))
        devTeam = findPreference(getString(R.string.PREFS_DEVELOPMENT_TEAM))

        // Only the push switch and the units list get the change listener; every other handled row
        // uses the click listener. The sound and vibration switches have no listener, so the
        // framework stores their values directly.
        pushSwitch.onPreferenceChangeListener = this
        customizeAlerts.onPreferenceClickListener = this
        pushSettings.onPreferenceClickListener = this

        tempUnits.onPreferenceChangeListener = this
        contactSupport.onPreferenceClickListener = this

        // For example, a VERSION_NAME of 2.3 shows as "v2.3".
        appVersion.summary = "v" + BuildConfig.VERSION_NAME
        appVersion.onPreferenceClickListener = this

        termsOfService.onPreferenceClickListener = this
        privacyPolicy.onPreferenceClickListener = this
        openSource.onPreferenceClickListener = this
        devTeam.onPreferenceClickListener = this

    }

    override fun hideDoAppBranding(hide: Boolean) {
        if (hide) {
            preferenceScreen.removePreference(devTeam)
        }
    }

    lateinit var devTeam: Preference

    private fun launchSystemSettings() {
        // The per-app notification settings screen is opened with an action that exists only from
        // API 26 (O); on older devices a toast is shown and nothing else happens.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            Toast.makeText(activity, "This action is unsupported on this device OS.", Toast.LENGTH_SHORT).show()
        } else {
            val intent = Intent()
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            startActivity(intent)
        }
    }


    private fun launchAlertCustomization() {
        // Uses the TOPIC screen when the push module reports push support and the WX screen
        // otherwise.
        val type = if (MobileLocalNews.getPushModule().doesAppSupportPush()) PushCustomizationActivity.PushType.TOPIC else PushCustomizationActivity.PushType.WX
        val intent = PushCustomizationActivity.getLaunchIntent(activity, type)
        startActivity(intent)
    }

    private fun launchContactSupport(settingsRetriever: SettingRetriever) {
        // When the setting is absent, the fixed fallback address is used.
        val contactEmail: Optional<String> = settingsRetriever.getSettingForKey("SUPPORT_EMAIL")
        sendEmail(contactEmail.or("help@vendor.example"))
    }

    /**
     * Tap trace with a limit of 10: taps 1 to 6 show build info, taps 7, 8 and 9 show 3, 2 and 1
     * remaining, tap 10 turns debug mode on, and taps 11 and later show build info again.
     */
    private fun appVersionHit() {
        val text: String
        debugClickCount++
        if (debugClickCount == CLICKS_TO_ENABLE_DEBUG) {
            presenter.setDebugMode(true)
            text = getString(R.string.enable_debug_mode)
        } else if (debugClickCount in 7..9) {
            text = getString(R.string.entering_debug_mode, CLICKS_TO_ENABLE_DEBUG - debugClickCount)
        } else {
            text = getString(R.string.build_info, "July 09 2018", BuildConfig.VERSION_CODE)
        }
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()

    }

    private fun launchTermsOfService(settingsRetriever: SettingRetriever) {
        val settingForKey: Optional<String> = settingsRetriever.getSettingForKey("MLN_TERMS")
        // orNull gives null when the setting is absent, and loadUrl then does nothing.
        loadUrl(settingForKey.orNull())
    }

    private fun launchPrivacyPolicy(settingsRetriever: SettingRetriever) {
        val settingForKey: Optional<String> = settingsRetriever.getSettingForKey("MLN_PRIVACY_POLICY")
        loadUrl(settingForKey.orNull())
    }

    private fun launchOSS() {
        val intent = Intent(activity,
                OssInfoActivity::class.java)
        startActivity(intent)
    }

    /**
     * Created on first need and reused, so turning debug mode on and off repeatedly adds and
     * removes the same row.
     */
    var debugPreference: Preference? = null
    override fun setDebugMode(enabled: Boolean) {
        // Nothing happens while the fragment has no activity.
        activity?.let {
            val session = MLNSession.getExistingInstance(it)
            // The session is written only when its stored flag differs from the requested one.
            if (enabled != session.inDebugMode()) {
                session.setDebugMode(enabled)
            }
            if (enabled) {
                if (debugPreference == null) {
                    val pref = Preference(it)
                    pref.key = KEY_DEBUG_PREF
                    pref.title = "Debug Menu"
                    pref.summary = "Additional debug information"
                    pref.onPreferenceClickListener = this
                    // Order 0 sorts the row ahead of rows with a higher order in the info
                    // category.
                    pref.order = 0
                    debugPreference = pref
                }
                infoCategory.addPreference(debugPreference)
                // Moving the count past the 7 to 9 window means later taps on the version row show
                // build info instead of a countdown.
                debugClickCount = CLICKS_TO_ENABLE_DEBUG
            } else if (debugPreference != null) {
                infoCategory.removePreference(debugPreference)
                // Resetting to 0 means ten more taps are needed to turn debug mode on again.
                debugClickCount = 0
            }
        }
    }

    private fun launchDevTeamSite() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("http://www.vendor.example")
        startActivity(intent)
    }

    private fun launchDebugMenu() {
        if (activity != null) {
            startActivity(DebugActivity.newIntent(activity))
        }
    }

    private fun sendEmail(emailAddress: String) {
        Toast.makeText(activity, "Building E-mail...", Toast.LENGTH_SHORT).show()
        // Get Logs for attachment
        val tempDir = activity.getExternalFilesDir("logs")
        // Log collection runs on the io scheduler because it starts external processes and writes
        // a file. The result comes back on the main thread, where the chooser is started, unless
        // the screen is gone by then (onDestroy).
        emailSubscription = Observable
                .defer(object : Func0<Observable<File>> {
                    // A failure inside writeDebugLogs turns into an empty stream. toSingle then
                    // reports that empty stream as an error, so the e-mail is still sent, just
                    // without an attachment.
                    override fun call(): Observable<File> {
                        try {
                            return Observable
                                    .just(writeDebugLogs(tempDir))
                        } catch (ioe: IOException) {
                        }
                        return Observable.empty()
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toSingle()
                .subscribe(object : SingleSubscriber<File>() {

                    // Runs on the main thread with the written log file.
                    override fun onSuccess(value: File) {
                        sendFeedbackEmail(emailAddress, value)
                    }

                    // Sends the same e-mail without a log attachment.
                    override fun onError(error: Throwable) {
                        timber.log.Timber.e(error, "Failed to get log files")
                        sendFeedbackEmail(emailAddress)
                    }
                })
    }


    /**
     * Write log files to a temp location to be shared
     *
     * @param tempDir Where the logs will live
     * @return the file the logs were written to.
     * @throws IOException if the file can't be written
     */
    @Throws(IOException::class)
    private fun writeDebugLogs(tempDir: File): File {

        // Get the pids
        var pids: String
        // Starts ps and reads its output until the stream ends. On failure the error text and
        // stack trace take the place of the output, so the file is still written.
        try {

            val processBuilder = ProcessBuilder("ps")
            val process = processBuilder.start()
            // readByteString reads until the process closes its output, and use closes the source
            // afterwards, including when the read throws.
            pids = Okio.buffer(Okio.source(process.inputStream)).use { it.readByteString() }.toByteArray().toString(Charset.defaultCharset())
            process.destroy()
        } catch (e: IOException) {
            pids = "Failed to get pids.\n " + e + " \n " + Throwables.getStackTraceAsString(e)
        }

        // Get Logs
        var logCatLogs: String
        try {

            // -d dumps the buffers and exits, -v threadtime adds thread and time, -b all reads every buffer
            val processBuilder = ProcessBuilder("logcat -d -v threadtime -b all".split(" "))
            val process = processBuilder.start()
            logCatLogs = Okio.buffer(Okio.source(process.inputStream)).use { it.readByteString() }.toByteArray().toString(Charset.defaultCharset())
            process.destroy()

        } catch (e: IOException) {
            logCatLogs = "Failed to get logs.\n " + e + " \n " + Throwables.getStackTraceAsString(e)
        }


        // createTempFile puts generated characters between the prefix and the suffix. An
        // IOException here reaches the caller, and the e-mail is then sent without logs.
        val tempFile = File.createTempFile("Feedback", ".txt", tempDir)
        var bufferedSink = Okio.buffer(Okio.sink(tempFile))

        try {
            // Process list
            bufferedSink.writeString("-----------------------------] PIDS [----------------------\n", Charset.defaultCharset())
            // File layout: the PIDS header, the process list, blank lines, the LOGS header, then
            // the logcat output.
            bufferedSink.writeString(pids, Charset.defaultCharset())
            bufferedSink.writeString("\n\n\n", Charset.defaultCharset())
            // Normal Logs
            bufferedSink.writeString("-----------------------------] LOGS [----------------------\n", Charset.defaultCharset())
            bufferedSink.writeString(logCatLogs, Charset.defaultCharset())
            bufferedSink.writeString("\n", Charset.defaultCharset())
        } finally {
            // The sink must be closed before returning, a failed write included. Otherwise
            // buffered text may not reach the file that is attached.
            bufferedSink.close()
        }

        return tempFile
    }

    /**
     * The body starts with blank lines and a separator block around the replace-line text,
     * followed by the debug text blob.
     */
    private fun sendFeedbackEmail(emailAddress: String, logfile: File? = null) {
        var body: String
        val emailSeparator = getString(R.string.email_separator) + " \n"
        val emailReplaceLine = getString(R.string.email_replace_line) + " \n"

        body = "\n\n" + emailSeparator + emailReplaceLine + emailSeparator + "\n\n"
        body += DebugUtils.getDebugTextBlob(activity).toString()

        var builder: ShareCompat.IntentBuilder =
                ShareCompat.IntentBuilder.from(activity)
                        .addEmailTo(emailAddress)
                        .setType("message/rfc822")
                        .setSubject(getString(R.string.email_support_title, "Sample News", "v" + BuildConfig.VERSION_NAME))
                        .setText(body)

        if (logfile != null) {
            // A file is attached only when it exists and is readable. getUriForFile throws
            // IllegalArgumentException when the authority or the file's directory does not match a
            // provider declared in the manifest.
            if (logfile.canRead()) {
                builder = builder.addStream(FileProvider.getUriForFile(
                        activity,
                        "com.obdaro.android.mln.MLN_56f3c049ba89c57640372f6b0c8fcdb4.fileprovider",
                        logfile
                ))
            }
        }


        builder.startChooser()
    }

    private fun loadUrl(url: String? = null) {
        // Null or empty URLs are ignored, so a missing setting leaves the tap without any effect.
        if (url != null && url.length != 0) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }
    }


    /**
     * The host activity must implement this interface; onActivityCreated checks that. Only
     * getSettingsPresenter is called from this fragment.
     */
    interface Callbacks {

        fun openNotificationSettings()

        fun getSettingsPresenter(): SettingsPresenter
    }


    companion object {

        @JvmField
        val TAG = SettingsFragment::class.java.getSimpleName()
        @JvmField
        val MENU_ITEM_SHARE = TAG + ".MENU_ITEM_SHARE"
        const val LOG_PREFIX = "LOG_"
        @JvmField
        val KEY_DEBUG_PREF = TAG + ".KEY_DEBUG_PREF"

        /**
         * The version row tap that turns debug mode on; appVersionHit counts down over the three
         * taps before it.
         */
        const val CLICKS_TO_ENABLE_DEBUG = 10

        @JvmStatic
        @JvmName("newInstance")
        fun newInstance(): SettingsFragment {
            // Arguments are set to an empty Bundle; nothing in this fragment reads them.
            val fragment = SettingsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
