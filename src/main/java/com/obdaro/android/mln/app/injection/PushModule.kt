/*
 * Builds and holds the app's push-notification state. The companion's create reads settings and an
 * instance-id token, chooses a real or no-op PushService, builds a PushManager and then constructs
 * the module. Construction moves a legacy opt-in preference into the manager and compares current
 * topic ids with the saved list to set the home screen scroller flag. On Android O and later it
 * also enables push and registers the alert notification channel. Alerts passed to onNewAlert are
 * published on an RxBus that getNotificationObservable exposes, and the topic and weather lists
 * are built from the PushManager's subscriptions.
 */
package com.obdaro.android.mln.app.injection

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicData
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.content.data.PushMessage
import com.obdaro.android.mln.kotlin.immutableCopy
import com.obdaro.android.mln.push.ChannelRepos
import com.obdaro.android.mln.push.InstanceIdObservable
import com.obdaro.android.mln.push.PushUtils
import com.obdaro.android.tools.rx.RxBus
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.data.ChannelConfigData
import com.obdaro.mlndata.channels.lookups.ChannelIdLookup
import com.obdaro.mlndata.channels.managers.ChannelManagerBuilder
import com.obdaro.mlndata.channels.managers.PushManagerBuilder
import com.obdaro.mlndata.channels.managers.TopicManagerBuilder
import com.obdaro.mlndata.channels.topics.TopicChannel
import com.obdaro.mlndata.channels.topics.TopicChannels
import com.obdaro.mlndata.channels.topics.TopicOrderingService
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.util.Categories
import com.obdaro.mlndata.content.util.RxDataUtils
import com.obdaro.mlndata.content.util.Subcategories
import com.obdaro.mlndata.content.warden.ContentWarden
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.obdaro.mlndata.push.PushService
import com.obdaro.mlndata.push.data.v2.AppVpd
import com.google.common.base.Optional
import com.google.common.collect.FluentIterable

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import rx.Observable
import rx.Single
import rx.Subscription

import timber.log.Timber

/**
 * gcmPushToken holds the token emitted by InstanceIdObservable, if any. doesDeviceSupportPush is a
 * tester override: when present it takes precedence over whether a token exists.
 */
class PushModule(context: Context,
                 val pushManager: PushManager,
                 val gcmPushToken: Optional<String>,
                 private val isAppPushEnabled: Boolean,
                 private val doesDeviceSupportPush: Optional<Boolean>) {

    /**
     * The bus is named by the companion constant, so every module instance publishes under the
     * same bus name.
     */
    val notificationBus: RxBus<PushMessage> = RxBus.publishBus<PushMessage>(NOTIFICATION_PUSH_BUS)
    private var streamSubscription: Subscription? = null

    init {
        // Migrate the legacy opt-in preference, then drop it
        val sharedPrefs = MobileLocalNews.getSharedPreferences(context)
        // The legacy key is removed at the end of this block, so the migration runs at most once
        // per install. Only OPTED_IN turns push on; any other stored value turns it off.
        if (sharedPrefs.contains(Persistence.USER_PUSH_OPTED_IN)) {
            val userOptedIn = Persistence.getUserOptInStatus(sharedPrefs)
            pushManager.setPushEnabled(userOptedIn == PushUtils.OPTED_IN)

            // NOT_YET_ASKED clears the onboarding flag so it runs again. Every other status marks
            // onboarding as done.
            if (userOptedIn == PushUtils.NOT_YET_ASKED) {
                Persistence.clearHasOnboardedPush(sharedPrefs)
            } else {
                Persistence.setUserHasOnboarded(sharedPrefs, true)
            }

            sharedPrefs.edit().remove(Persistence.USER_PUSH_OPTED_IN).apply()
        }

        // contentTopics is recomputed from the topic manager's subscriptions on each access.
        val newTopicList = contentTopics
        val oldTopicList = Persistence.getOldTopicList(sharedPrefs)

        // The scroller is shown when any current topic id is missing from the saved list. For
        // example, old {a, b} and new {a, c} shows it because c is new. An empty new set always
        // passes containsAll, so the scroller is hidden.
        if (!oldTopicList.containsAll(newTopicList)) {
            Persistence.setShouldShowHomeScreenScroller(sharedPrefs, true)
        } else {
            Persistence.setShouldShowHomeScreenScroller(sharedPrefs, false)
        }

        // The saved list is overwritten on every construction, so the next launch compares against
        // this launch's topics.
        Persistence.setTopicList(sharedPrefs, newTopicList)

        // Only when both the app and the device support push
        if (doesAppSupportPush() && doesDeviceSupportPush()) {
            // This runs after the migration above. On O and later, push therefore ends enabled in
            // the manager even for an opted-out user. Opt-out is applied instead as
            // IMPORTANCE_NONE on the channel in addNotificationChannels.
            pushManager.forceUpdate()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pushManager.setPushEnabled(true)
                addNotificationChannels(context)
            }
        }
    }

    /**
     * Subscribers receive only messages sent after they subscribe through this observable.
     */
    fun getNotificationObservable(): Observable<PushMessage> {
        return notificationBus.asObservable()
    }

    /**
     * Publishes to every current subscriber of getNotificationObservable.
     */
    fun onNewAlert(message: PushMessage) {
        notificationBus.send(message)
    }


    /**
     * Guava's Optional.or returns the override when present and otherwise the fallback. An absent
     * override with a token gives true. An override of false gives false even when a token exists.
     */
    fun doesDeviceSupportPush(): Boolean {
        return doesDeviceSupportPush.or(gcmPushToken.isPresent)
    }

    fun doesAppSupportPush(): Boolean {
        return isAppPushEnabled
    }

    /**
     * Every subscription's channel is cast to TopicChannel, and the cast throws for any other
     * type. Only channels with a content URI are counted. Their ids go into a set, so duplicates
     * collapse.
     */
    val contentTopics: Set<String>
        get() {
            val foundCategories = HashSet<String>()
            val topicManager = pushManager.topicManager

            for (sub in topicManager.allSubscriptions) {
                val mlnChannel = sub.channel
                val topicChannel = mlnChannel as TopicChannel
                if (topicChannel.contentUri() != null) {
                    foundCategories.add(topicChannel.id)
                }
            }
            return foundCategories
        }

    /**
     * Passing -1 means no size limit.
     */
    fun getTopicList(filterOutSubscribed: Boolean): List<PushTopicData>? {
        return getTopicList(filterOutSubscribed, -1)
    }

    /**
     * Returns null, not an empty list, when the device or app lacks push support. Callers such as
     * canCustomizeTopics rely on that null check. A size above -1 stops the loop once that many
     * entries are added.
     */
    private fun getTopicList(filterSubscribed: Boolean, size: Int): List<PushTopicData>? {
        var result: MutableList<PushTopicData>? = null

        if (doesDeviceSupportPush() && doesAppSupportPush()) {
            result = ArrayList<PushTopicData>()
            val topicManager = pushManager.topicManager
            val channels = topicManager.allSubscriptions

            for (sub in channels) {
                // With filtering on, topics the user already subscribes to are skipped, leaving
                // only ones they could add.
                if (filterSubscribed && sub.isSubscribed) {
                    continue
                }

                val channel = sub.channel
                result.add(PushTopicData.newInstance(channel))

                if (size > -1 && result.size >= size) {
                    break
                }
            }
        }

        // The list is copied immutably so callers cannot modify it. The null case passes through
        // unchanged.
        return result?.immutableCopy()
    }

    /**
     * Unlike getTopicList, this list is not gated by app or device push support. It maps each
     * weather subscription's channel in order.
     */
    fun getWeatherChannelList(): List<PushTopicData> {
        val channels = pushManager.weatherManager.allSubscriptions
        return channels.asSequence().map { sub ->
            PushTopicData.newInstance(sub.channel)
        }.toList()
    }

    private fun printMap(mMap: Map<String, Boolean>?) {
        if (mMap == null) {
            Timber.d("MAP EMPTY\n")
            return
        }

        mMap.asSequence().forEach { entry ->
            Timber.d(" entry:(${entry.key},${entry.value}) \n")
        }
    }

    companion object {
        /**
         * The bus name is derived from the class's simple name, so it follows the class if it is
         * renamed.
         */
        @JvmField
        val NOTIFICATION_PUSH_BUS = "${PushModule::class.java.simpleName}.NOTIFICATION_PUSH_BUS"

        @JvmStatic
        fun canCustomizeTopics(pushModule: PushModule):Boolean {
            if (pushModule.doesAppSupportPush()) {
                val topics = pushModule.getTopicList(false)
                return topics != null && !topics.isEmpty()
            }
            return false
        }

        @JvmStatic
        fun canCustomizeWeather(weatherModule: WeatherModule): Boolean {
            // Weather customization depends only on the weather module's alerts flag.
            return weatherModule.isWeatherAlertsEnabled
        }

        @JvmStatic
        fun create(context: Context, realAppId: String, network: OkNetwork, settings: SettingRetriever, warden: ContentWarden): Observable<PushModule> {
            // A tester preference can force device push support on or off. A missing or empty
            // value, the "device" option or any unknown value leaves it absent, so support falls
            // back to token presence.
            val prefs = MobileLocalNews.getSharedPreferences(context)
            val overriddenDeviceSupport = prefs.getString(context.getString(R.string.PREFS_TESTER_DEVICE_PUSH_SUPPORT), null);
            var deviceSupportPush = if(overriddenDeviceSupport == null || overriddenDeviceSupport.isEmpty() || context.getString(R.string.tester_push_support_device) == overriddenDeviceSupport) {
                Optional.absent<Boolean>()
            } else if(context.getString(R.string.tester_push_support_enabled) == overriddenDeviceSupport) {
                Optional.of(true)
            } else if(context.getString(R.string.tester_push_support_disabled) == overriddenDeviceSupport) {
                Optional.of(false)
            } else {
                Optional.absent()
            }

            // The app supports push when any category has a subcategory whose type is PUSH.
            val appSupportPush: Boolean = FluentIterable.from(warden.categories).transformAndConcat(Categories.TO_SUBCATS).anyMatch(RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.PUSH)));

            // get() on the Guava Optional throws if ANDROID_PUSH_PROJECT_ID is missing. The inner
            // map yields an Observable per emission, and the trailing flatMap flattens it into
            // PushModule values.
            return InstanceIdObservable.create(context, settings.getSettingForKey("ANDROID_PUSH_PROJECT_ID").get())
                    .map { sender ->
                        val weatherDisc = createWeatherDiscovery(network, warden)

                        val appId = MobileLocalNews.getAppId()
                        val pushService =
                                if (appSupportPush) {
                                    // A real PushService is built only when the app supports push,
                                    // a token exists and realAppId matches the current app id.
                                    // Every other case uses PushService.NO_OP.
                                    if (sender.isPresent && realAppId == appId) {
                                        Timber.d("Building PushService for appId:$appId from realAppId:$realAppId")
                                        createPushService(context, realAppId, network, sender.get(), settings)
                                    } else {
                                        Timber.d("Building PushService.NO_OP")
                                        PushService.NO_OP
                                    }
                                } else {
                                    Timber.d("Building PushService.NO_OP")
                                    PushService.NO_OP
                                }

                        createPushManagerObservable(context, appId, pushService, network, settings, warden, weatherDisc)
                                .map { pm -> PushModule(context, pm, sender, appSupportPush, deviceSupportPush) }
                                .toObservable()
                    }
                    .flatMap{ it }
        }

        @JvmStatic
        private fun createPushService(context: Context, appId: String, network: OkNetwork, token: String, settings: SettingRetriever): PushService {
            val installId = MobileLocalNews.getUUID(context)
            Timber.d("Building PushService with: appId:$appId, uuid:$installId")
            val domain = settings.getSettingForKey("PUSH_DOMAIN").orNull() ?: throw IllegalStateException("Unable to find push domain")
            val vpd = AppVpd("v${BuildConfig.VERSION_NAME}", Build.DEVICE, Build.VERSION.SDK_INT.toString(), Build.VERSION.RELEASE)
            return PushService.Impl(network, domain, appId, token, installId, vpd)
        }

        @JvmStatic
        fun createWeatherDiscovery(network: OkNetwork, settings: SettingRetriever): WeatherChannelDiscovery {
            val data = settings.getSettingForKey("CHANNEL_CONFIG").orNull() ?: throw IllegalStateException("Unable to find channel config for app")
            @Suppress("UNCHECKED_CAST")
            val channelConfig = (OkUtil.gson().fromJson<Map<String, ChannelConfigData>>(data, ChannelConfigData.MAP_TYPE))["wx"]
                    ?: throw IllegalStateException("Unable to find WX Channel config")
            return WeatherChannelDiscovery(network, channelConfig.discoverHost, channelConfig.idLookupHost)
        }

        @JvmStatic
        private fun createPushManagerObservable(context: Context, contentAppId: String, pushService: PushService, network: OkNetwork, settings: SettingRetriever, content: ContentRetriever, weather: ChannelIdLookup<WeatherContentChannel>): Single<PushManager> {
            val repos = ChannelRepos(contentAppId)
            return PushManagerBuilder.create(
                    repos.stateRepo(context),
                    pushService,
                    TopicManagerBuilder.Config(
                            repos.topicRepo(context),
                            repos.userTopicRepo(context),
                            TopicChannels.fromContent(content),
                            TopicOrderingService.Impl.from(network, settings)),
                    ChannelManagerBuilder.Config(repos.weatherRepo(context), weather))
        }

        @JvmField
        val TAG: String = PushModule::class.java.simpleName

        @JvmStatic
        fun addNotificationChannels(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Timber.v("starting to add channels and force enabling push")
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // In Android's pattern format, values alternate off and on: start at once, vibrate
                // 500 ms, pause 200 ms, vibrate 500 ms.
                val vibrateStrength = longArrayOf(0, 500, 200, 500)
                var ringtoneUri: Uri? = null

                if (BuildConfig.HAS_CUSTOM_PUSH_SOUND) {
                    // Points at the bundled raw sound resource through an android.resource URI
                    // built from the package name and the resource id.
                    ringtoneUri = Uri.parse(String.format("android.resource://%s/%s", context.packageName, R.raw.custom_push))
                } else {
                    ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                }

                val audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()

                val sharedPreferences = MobileLocalNews.getSharedPreferences(context)

                // The default is LOW. OPTED_OUT silences the channel entirely. DEFAULT applies only
                // when vibration is off and sound is on. Both settings default to true, so missing
                // preferences leave the importance at LOW.
                var importance = NotificationManager.IMPORTANCE_LOW

                if (Persistence.getUserOptInStatus(sharedPreferences) == PushUtils.OPTED_OUT) {
                    importance = NotificationManager.IMPORTANCE_NONE
                } else {
                    if (!sharedPreferences.getBoolean(PushUtils.SETTING_VIBRATE, true)
                            && sharedPreferences.getBoolean(PushUtils.SETTING_SOUND, true)) {
                        importance = NotificationManager.IMPORTANCE_DEFAULT
                    }
                }

                // The channel id and name come from resources, so every call creates or updates
                // the same single alert channel.
                var channelId = context.getString(R.string.alert_notification_channel_id)
                var name = context.getString(R.string.alert_notification_channel_name)

                var channel = NotificationChannel(channelId, name, importance)
                channel.setSound(ringtoneUri, audioAttributes)
                channel.setVibrationPattern(vibrateStrength)

                notificationManager.createNotificationChannel(channel)
                Timber.v("finished adding channels.")
            }
        }

        @JvmStatic
        fun canCustomizeAlerts(pushModule: PushModule, weatherModule: WeatherModule): Boolean {
            return (canCustomizeTopics(pushModule) || canCustomizeWeather(weatherModule)) && pushModule.doesDeviceSupportPush()
        }
    }
}
