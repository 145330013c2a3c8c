package com.obdaro.android.mln.tester;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;

/**
 * The tester settings: hidden content, a short session timeout, no ads, a paywall override, the
 * proxy the app's network goes through, and the device's push support. They live in the app's
 * shared preferences, where the rest of the app reads them.
 */
public class AdvancedSettingsFragment extends PreferenceFragmentCompat {

    /**
     * The paywall override: OFF, DEBUG, or SERVER, which uses the paywall the app's settings
     * configure.
     */
    public enum PaywallOverride {
        OFF,
        DEBUG,
        SERVER
    }

    /**
     * These keys have to match the preference keys in tester_preferences, or the screen and the
     * readers below would use different entries.
     */
    static final String KEY_SHOW_HIDDEN_CONTENT = "PREFS_TESTER_SHOW_HIDDEN_CONTENT";
    static final String KEY_SHORT_SESSION_TIMEOUT = "PREFS_TESTER_SHORT_SESSION_TIMEOUT";
    static final String KEY_DISABLE_ADS = "PREFS_TESTER_DISABLE_ADS";
    static final String KEY_PAYWALL_OVERRIDE = "PREFS_TESTER_PAYWALL_OVERRIDE";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // This has to come before addPreferencesFromResource so the preferences read and write the
        // app's shared file and not the default one.
        getPreferenceManager().setSharedPreferencesName(MobileLocalNews.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.tester_preferences);
    }

    public static boolean shouldShowHiddenContent(SharedPreferences preferences) {
        // The setting is off until a tester turns it on.
        return preferences.getBoolean(KEY_SHOW_HIDDEN_CONTENT, false);
    }

    public static boolean shouldOverrideSessionTimeout(Context context) {
        return MobileLocalNews.getSharedPreferences(context).getBoolean(KEY_SHORT_SESSION_TIMEOUT, false);
    }

    public static boolean shouldDisableAds(SharedPreferences preferences) {
        return preferences.getBoolean(KEY_DISABLE_ADS, false);
    }

    /**
     * SERVER, the paywall the app's settings configure, unless a tester chose otherwise.
     */
    public static PaywallOverride getPaywallOverride(SharedPreferences preferences) {
        try {
            // The choice is stored by its enum name, so renaming a constant orphans the old value.
            return PaywallOverride.valueOf(preferences.getString(KEY_PAYWALL_OVERRIDE, PaywallOverride.SERVER.name()));
        } catch (IllegalArgumentException e) {
            return PaywallOverride.SERVER;
        }
    }
}
