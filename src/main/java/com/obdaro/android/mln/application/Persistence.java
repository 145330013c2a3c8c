/*
 * Static helpers that read and write app state in a SharedPreferences instance the caller
 * supplies, so every value lives in those preferences and the class itself holds no state. Each
 * key is TAG plus a suffix; a few are format templates filled with a content id or a push type,
 * which gives one entry per id or type. Every write goes through an editor ending in apply(). Push
 * registration, deferred topic registration and unregistration, and unread push titles are
 * read-modify-write pairs whose getters supply defaults when a key is missing.
 */
package com.obdaro.android.mln.application;

import android.content.SharedPreferences;

import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.android.tools.data.DataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import timber.log.Timber;

public class Persistence {
    public static final String TAG = "Persistence";
    public static final String STABLE_SEGMENTATION_ID = TAG + ".STABLE_SEGMENTATION_ID";
    public static final String APP_OPEN_COUNT = TAG + ".APP_OPEN_COUNT";
    public static final String REQUESTED_APP_REVIEW = TAG + ".REQUESTED_APP_REVIEW";
    public static final String ARTICLE_FONT_SIZE_INDEX = TAG + ".ARTICLE_FONT_SIZE_INDEX";
    public static final String GCM_PUSH_REG_ID = TAG + ".GCM_PUSH_REG_ID";
    public static final String GCM_PUSH_REG_TIME = TAG + ".GCM_PUSH_REG_TIME";
    public static final String USER_PUSH_OPTED_IN = TAG + ".USER_PUSH_OPTED_IN";
    public static final String HAS_ONBOARDED = TAG + ".HAS_ONBOARDED";
    public static final String HAS_ONBOARDED_CHANNELS = TAG + ".HAS_ONBOARDED_CHANNELS";
    public static final String LOCATION_PERMISSION_REQUESTED = TAG + ".LOCATION_PERMISSION_REQUESTED";
    public static final String USER_ID = TAG + ".USER_ID";
    public static final String USE_DEVICE_LOCATION = TAG + ".USE_DEVICE_LOCATION";
    public static final String SETTING_OVERRIDE_PC = TAG + ".SETTING_OVERRIDE_PC";
    public static final String SETTING_WEATHER_UNITS = TAG + ".WEATHER_UNITS";
    /**
     * Template filled with a content id; clearContentLastAccessed formats it with "" to get the
     * shared prefix. For id "abc" the key is "Persistence .last-accessed-abc", with the space
     * kept.
     */
    public static final String SUBCATEGORY_LAST_ACCESSED = TAG + " .last-accessed-%s";
    public static final String LAST_PUSH_OPENED = TAG + ".LAST_PUSH_OPENED";
    public static final String USER_PROMPTED_FOR_WEATHER_PUSH = TAG + ".USER_PROMPTED_FOR_WEATHER_PUSH";
    public static final String DEFERRED_UNREGISTER_PUSH = TAG + ".DEFERRED_UNREGISTER_PUSH";
    public static final String SHOULD_UNREGISTER_OLD_GCM_TOKEN = TAG + ".SHOULD_UNREGISTER_OLD_GCM_TOKEN";
    public static final String DEFERRED_REGISTER_PUSH = TAG + ".DEFERRED_REGISTER_PUSH";
    public static final String LAST_HANDLED_PUSH_UUID = TAG + ".LAST_HANDLED_PUSH_UUID";
    /**
     * Template filled with a push type's toString(), giving one stored JSON list of titles per
     * type.
     */
    public static final String UNREAD_PUSH_KEY_FORMAT = TAG + ".UNREAD_PUSH_TYPE-%s";
    public static final String LAST_PUSH_SOUND = TAG + ".LAST_PUSH_SOUND";
    public static String AUTO_PLAY = TAG + ".AUTOPLAY_ENABLED";
    public static String SHOW_WEATHER_TUTORIAL = TAG + ".SHOW_WEATHER_TUTORIAL";
    public static String SHOW_LOCATION_TUTORIAL = TAG + ".SHOW_LOCATION_TUTORIAL";
    public static String LAST_LAUNCH_CODE = TAG + ".LAST_LAUNCH_CODE";
    public static String SHOULD_SHOW_HOME_SCREEN_SCROLLER = TAG + "SHOULD_SHOW_HOME_SCREEN_SCROLLER";
    public static String SCROLLER_LIST = TAG + ".SCROLLER_LIST";

    /**
     * Lazily creates a random segmentation value and keeps it, so later calls return the same
     * number.
     */
    public static int getStableSegmentationId(SharedPreferences sp) {
        // -1 marks "never assigned", because stored values are always in 0 to 99.
        int segmentationId = sp.getInt(STABLE_SEGMENTATION_ID, -1);

        if (segmentationId < 0) {
            // nextInt(100) yields 0 to 99. apply() updates the in-memory preferences at once, so a
            // second call right after this one already reads the stored value.
            segmentationId = new Random().nextInt(100);
            sp.edit().putInt(STABLE_SEGMENTATION_ID, segmentationId).apply();
        }
        return segmentationId;
    }

    public static int getAppOpenCount(SharedPreferences sp) {
        return sp.getInt(APP_OPEN_COUNT, 0);
    }

    /**
     * Read-modify-write on the open count. A missing key reads as 0, so the first call stores 1.
     */
    public static void incrementAppOpenCount(SharedPreferences sharedPreferences) {
        int appOpenCount = getAppOpenCount(sharedPreferences);
        sharedPreferences.edit().putInt(APP_OPEN_COUNT, appOpenCount + 1).apply();
    }

    public static boolean wasReviewRequested(SharedPreferences sp) {
        return sp.getBoolean(REQUESTED_APP_REVIEW, false);
    }

    public static void setReviewRequested(SharedPreferences sp, boolean reviewRequested) {
        sp.edit().putBoolean(REQUESTED_APP_REVIEW, reviewRequested).apply();
    }

    public static int getArticleFontSizeIndex(SharedPreferences sp) {
        return sp.getInt(ARTICLE_FONT_SIZE_INDEX, 0);
    }

    public static void setArticleFontSizeIndex(SharedPreferences sp, int newFontSize) {
        sp.edit().putInt(ARTICLE_FONT_SIZE_INDEX, newFontSize).apply();
    }

    /**
     * Returns null when no registration has been stored or after clearPushRegistration.
     */
    public static String getPushRegistrationId(SharedPreferences sp) {
        return sp.getString(GCM_PUSH_REG_ID, null);
    }

    /**
     * Returns -1 when no registration time is stored.
     */
    public static long getPushRegistrationTime(SharedPreferences sp) {
        return sp.getLong(GCM_PUSH_REG_TIME, -1);
    }

    /**
     * Id and time go in one editor, so they are stored together as a pair.
     */
    public static void setPushRegistration(SharedPreferences sharedPreferences, String registrationString, long registrationTime) {
        sharedPreferences.edit()
                .putString(GCM_PUSH_REG_ID, registrationString)
                .putLong(GCM_PUSH_REG_TIME, registrationTime)
                .apply();
    }

    /**
     * Removes both keys so the getters fall back to null and -1.
     */
    public static void clearPushRegistration(SharedPreferences sharedPreferences) {
        sharedPreferences.edit()
                .remove(GCM_PUSH_REG_ID)
                .remove(GCM_PUSH_REG_TIME)
                .apply();
    }

    /**
     * A missing key defaults to NOT_YET_ASKED, so "never set" and any unrecognised stored value
     * read the same.
     */
    public static int getUserOptInStatus(SharedPreferences sp) {
        int status = sp.getInt(USER_PUSH_OPTED_IN, PushUtils.NOT_YET_ASKED);

        // any stored value other than OPTED_IN or OPTED_OUT is reported as NOT_YET_ASKED
        if (status == PushUtils.OPTED_IN) {
            return PushUtils.OPTED_IN;
        } else if (status == PushUtils.OPTED_OUT) {
            return PushUtils.OPTED_OUT;
        }

        return PushUtils.NOT_YET_ASKED;
    }

    public static void setUserOptInStatus(SharedPreferences sp, int status) {
        sp.edit().putInt(USER_PUSH_OPTED_IN, status).apply();
    }

    public static Boolean hasUserOnboarded(SharedPreferences sp) {
        return sp.getBoolean(HAS_ONBOARDED, false);
    }

    public static void setUserHasOnboarded(SharedPreferences sp, Boolean hasOnboarded) {
        sp.edit().putBoolean(HAS_ONBOARDED, hasOnboarded).apply();
    }

    public static Boolean hasUserOnboardedWithChannels(SharedPreferences sp) {
        return sp.getBoolean(HAS_ONBOARDED_CHANNELS, false);
    }

    public static void setUserHasOnboardedWithChannels(SharedPreferences sp, Boolean hasOnboarded) {
        sp.edit().putBoolean(HAS_ONBOARDED_CHANNELS, hasOnboarded).apply();
    }

    /**
     * Resets both onboarding flags, each through its own editor and apply().
     */
    public static void clearHasOnboardedPush(SharedPreferences sp) {
        setUserHasOnboarded(sp, false);
        setUserHasOnboardedWithChannels(sp, false);
    }

    public static boolean getLocationPermissionRequested(SharedPreferences sp) {
        return sp.getBoolean(LOCATION_PERMISSION_REQUESTED, false);
    }

    /**
     * Only ever stores true; this class has no call that resets it.
     */
    public static void setLocationPermissionRequested(SharedPreferences sp) {
        sp.edit().putBoolean(LOCATION_PERMISSION_REQUESTED, true).apply();
    }

    public static String getUserId(SharedPreferences sp) {
        return sp.getString(USER_ID, null);
    }

    public static void setUserId(SharedPreferences sp, String userId) {
        sp.edit().putString(USER_ID, userId).apply();
    }

    /**
     * Defaults to true, so device location is used until it is explicitly turned off.
     */
    public static boolean shouldUseDeviceLocation(SharedPreferences sp) {
        return sp.getBoolean(USE_DEVICE_LOCATION, true);
    }

    public static void setUseDeviceLocation(SharedPreferences sp, boolean enabled) {
        sp.edit().putBoolean(USE_DEVICE_LOCATION, enabled).apply();
    }

    /**
     * A missing key gives Optional.absent() instead of null.
     */
    public static Optional<String> getOverridePostalCode(SharedPreferences sp) {
        return Optional.fromNullable(sp.getString(SETTING_OVERRIDE_PC, null));
    }

    public static void setContentLastAccessed(SharedPreferences sp, String id, long time) {
        String key = String.format(SUBCATEGORY_LAST_ACCESSED, id);
        sp.edit().putLong(key, time).apply();
    }

    /**
     * Removes every last-accessed entry by scanning all keys for the shared prefix, then applies
     * the removals in one edit.
     */
    public static void clearContentLastAccessed(SharedPreferences sp) {
        SharedPreferences.Editor ed = sp.edit();
        Map<String, ?> existing = sp.getAll();
        // Formatting with "" leaves only the prefix, for example "Persistence .last-accessed-".
        String emptyTemplate = String.format(SUBCATEGORY_LAST_ACCESSED, "");
        for (String key : existing.keySet()) {
            if (key.startsWith(emptyTemplate)) {
                ed.remove(key);
            }
        }
        ed.apply();
    }

    /**
     * Returns 0 when this id has never been recorded.
     */
    public static long getContentLastAccessed(SharedPreferences sp, String id) {
        String key = String.format(SUBCATEGORY_LAST_ACCESSED, id);
        return sp.getLong(key, 0L);
    }

    public static void setLastPushOpened(SharedPreferences sp, long timeOpened) {
        sp.edit().putLong(LAST_PUSH_OPENED, timeOpened).apply();
    }

    public static long getLastPushOpened(SharedPreferences sp) {
        return sp.getLong(LAST_PUSH_OPENED, 0L);
    }

    public static boolean wasUserPromptedForWeather(SharedPreferences sp) {
        return sp.getBoolean(USER_PROMPTED_FOR_WEATHER_PUSH, false);
    }

    public static void setUserPromptedForWeather(SharedPreferences sp, boolean promptShown) {
        sp.edit().putBoolean(USER_PROMPTED_FOR_WEATHER_PUSH, promptShown).apply();
    }

    /**
     * Returns an empty set when nothing is pending.
     */
    public static Set<String> getDeferredUnregisterRequests(SharedPreferences sp) {
        return sp.getStringSet(DEFERRED_UNREGISTER_PUSH, Collections.<String>emptySet());
    }

    /**
     * Builds a new ImmutableSet instead of changing the set that getStringSet returned. The set
     * drops duplicates: {"a"} plus "b" gives {"a","b"}, and adding "a" again leaves {"a"}. A null
     * topic makes the Guava builder throw.
     */
    public static void requestDeferredUnregister(SharedPreferences sp, String topic) {
        Set<String> previousRequests = getDeferredUnregisterRequests(sp);
        Set<String> newRequests = ImmutableSet.
                <String>builder().
                addAll(previousRequests).
                add(topic).
                build();
        sp.edit().putStringSet(DEFERRED_UNREGISTER_PUSH, newRequests).apply();
    }

    /**
     * Stores an empty set rather than removing the key; the getter reads both the same way.
     */
    public static void clearDeferredUnregisterRequests(SharedPreferences sp) {
        sp.edit().putStringSet(DEFERRED_UNREGISTER_PUSH, Collections.<String>emptySet()).apply();
    }

    public static void requestUnregisterOldGCMToken(SharedPreferences sp) {
        sp.edit().putBoolean(SHOULD_UNREGISTER_OLD_GCM_TOKEN, true).apply();
    }

    public static boolean shouldUnregisterOldGCMToken(SharedPreferences sp) {
        // Defaults to true, so the old token counts as needing unregistration until
        // clearUnregisterOldGCMToken stores false.
        return sp.getBoolean(SHOULD_UNREGISTER_OLD_GCM_TOKEN, true);
    }

    public static void clearUnregisterOldGCMToken(SharedPreferences sp) {
        sp.edit().putBoolean(SHOULD_UNREGISTER_OLD_GCM_TOKEN, false).apply();
    }

    public static Set<String> getDeferredRegistrationRequests(SharedPreferences sp) {
        return sp.getStringSet(DEFERRED_REGISTER_PUSH, Collections.<String>emptySet());
    }

    /**
     * Same accumulate-into-a-new-set pattern as requestDeferredUnregister, kept under its own key.
     */
    public static void requestDeferredRegister(SharedPreferences sp, String topic) {
        Set<String> previousRequests = getDeferredRegistrationRequests(sp);
        Set<String> newRequests = ImmutableSet.
                <String>builder().
                addAll(previousRequests).
                add(topic).
                build();
        sp.edit().putStringSet(DEFERRED_REGISTER_PUSH, newRequests).apply();
    }

    public static void clearDeferredRegisterRequests(SharedPreferences sp) {
        sp.edit().putStringSet(DEFERRED_REGISTER_PUSH, Collections.<String>emptySet()).apply();
    }

    public static String getLastHandledPushUuid(SharedPreferences sp) {
        return sp.getString(LAST_HANDLED_PUSH_UUID, null);
    }

    public static void setLastHandledPushUuid(SharedPreferences sp, String newPushId) {
        sp.edit().putString(LAST_HANDLED_PUSH_UUID, newPushId).apply();
    }

    /**
     * Decodes the stored JSON string array for this push type into an immutable list.
     */
    public static List<String> getUnreadPushTitles(SharedPreferences sharedPreferences, PushType pushType) {
        String json = sharedPreferences.getString(String.format(UNREAD_PUSH_KEY_FORMAT, pushType.toString()), null);
        ImmutableList<String> pushTitles = ImmutableList.of();
        // A missing or empty stored string gives the empty list, not a parse attempt.
        if (!Strings.isNullOrEmpty(json)) {
            pushTitles = ImmutableList.copyOf(DataUtils.gson().<String[]>fromJson(json, String[].class));
        }

        return pushTitles;
    }

    /**
     * Overwrites the whole list for this type, encoded as JSON with the same key format the getter
     * uses.
     */
    public static void setUnreadPushTitles(SharedPreferences sharedPreferences, PushType pushType, List<String> pushTitles) {
        String key = String.format(UNREAD_PUSH_KEY_FORMAT, pushType.toString());
        String json = DataUtils.gson().toJson(pushTitles);
        sharedPreferences.edit().
                putString(key, json).
                apply();
    }

    /**
     * Removes the title list for each given type in one edit; with no types passed it applies an
     * empty edit.
     */
    public static void clearUnreadPushTitles(SharedPreferences sp, PushType... types) {
        SharedPreferences.Editor ed = sp.edit();
        for (PushType type : types) {
            // Passing the type to format uses its toString(), so this matches the key built in the
            // getter and setter.
            String key = String.format(UNREAD_PUSH_KEY_FORMAT, type);
            ed.remove(key);
        }
        ed.apply();
    }

    /**
     * Drops one occurrence of a title from a type's unread list and writes the list back.
     */
    public static void removeUnreadPushTitle(SharedPreferences sp, PushType type, String pushTitle) {
        // Copied into an ArrayList because the getter returns an immutable list.
        List<String> currentPushTitles = new ArrayList<>(getUnreadPushTitles(sp, type));
        int indexMatchingPushTitle = currentPushTitles.indexOf(pushTitle);
        // indexOf gives -1 when the title is absent. Then nothing is written and only a log line
        // is emitted. Only the first match is removed, so a title listed twice keeps one copy.
        if (indexMatchingPushTitle > -1) {
            currentPushTitles.remove(indexMatchingPushTitle);
            setUnreadPushTitles(sp, type, currentPushTitles);
            Timber.d("Removed title from unread pushes, new total is %s", currentPushTitles.size());
        } else {
            Timber.i("Failed to find unread push title with type=%s and title=%s", type, pushTitle);
        }
    }

    public static long getLastPushSound(SharedPreferences sp) {
        return sp.getLong(LAST_PUSH_SOUND, 0);
    }

    public static void setLastPushSound(SharedPreferences sp, long lastSoundTime) {
        sp.edit().putLong(LAST_PUSH_SOUND, lastSoundTime).apply();
    }

    public static Boolean getAutoPlay(SharedPreferences sp) {
        return sp.getBoolean(AUTO_PLAY, true);
    }

    public static void setAutoPlay(SharedPreferences sp, Boolean enabled) {
        sp.edit().putBoolean(AUTO_PLAY, enabled).apply();
    }

    public static Boolean shouldShowWeatherTutorial(SharedPreferences sp) {
        return sp.getBoolean(SHOW_WEATHER_TUTORIAL, true);
    }

    public static void setShowWeatherTutorial(SharedPreferences sp, Boolean show) {
        sp.edit().putBoolean(SHOW_WEATHER_TUTORIAL, show).apply();
    }

    public static Boolean shouldShowLocationTutorial(SharedPreferences sp) {
        return sp.getBoolean(SHOW_LOCATION_TUTORIAL, true);
    }

    public static void setShowLocationTutorial(SharedPreferences sp, Boolean show) {
        sp.edit().putBoolean(SHOW_LOCATION_TUTORIAL, show).apply();
    }

    /**
     * Returns "" instead of null when no code has been stored.
     */
    public static String getLastLaunchCode(SharedPreferences sp) {
        return sp.getString(LAST_LAUNCH_CODE, "");
    }

    public static void setLastLaunchCode(SharedPreferences sp, String code) {
        sp.edit().putString(LAST_LAUNCH_CODE, code).apply();
    }

    public static void setShouldShowHomeScreenScroller(SharedPreferences sp, Boolean show) {
        sp.edit().putBoolean(SHOULD_SHOW_HOME_SCREEN_SCROLLER, show).apply();
    }

    public static Boolean getShouldShowHomeScreenScroller(SharedPreferences sp) {
        return sp.getBoolean(SHOULD_SHOW_HOME_SCREEN_SCROLLER, true);
    }

    /**
     * Shares SCROLLER_LIST with getOldTopicList, so the getter returns whatever set this call last
     * stored.
     */
    public static void setTopicList(SharedPreferences sharedPreferences, Set<String> topicList) {
        sharedPreferences.edit().putStringSet(SCROLLER_LIST, topicList).apply();
    }

    public static Set<String> getOldTopicList(SharedPreferences sp) {
        return sp.getStringSet(SCROLLER_LIST, Collections.<String>emptySet());
    }
}
