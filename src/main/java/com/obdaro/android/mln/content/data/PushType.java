/*
 * Names the kinds of push message, each with its wire key, display name and two notification
 * icons. parse maps a raw type string to one of them, and getNotificationId derives a per-kind
 * notification id.
 */
package com.obdaro.android.mln.content.data;

import android.support.annotation.DrawableRes;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.navigation.NotificationIds;
import com.google.common.base.Strings;

public enum PushType {
    WEATHER("wx", "Weather", R.drawable.weather_icn, R.drawable.weather_stack_icn),
    NEWS("news", "News", R.drawable.notification_icn, R.drawable.notification_stack_icn),
    OTHER("other", "Other", R.drawable.notification_icn, R.drawable.notification_stack_icn);
    final String key;
    final String prettyName;
    @DrawableRes
    final int icon;
    @DrawableRes
    final int stackIcon;

    PushType(String key, String prettyName, @DrawableRes int icon, @DrawableRes final int stackIcon) {
        this.key = key;
        this.prettyName = prettyName;
        this.icon = icon;
        this.stackIcon = stackIcon;
    }

    @DrawableRes
    public int getIcon() {
        return icon;
    }

    @DrawableRes
    public int getStackIcon() {
        return stackIcon;
    }

    public String getKey() {
        return key;
    }

    public String getPrettyName() {
        return prettyName;
    }

    /**
     * The id depends on the constant's position: WEATHER passes 0, NEWS 1 and OTHER 2 to
     * MLN_PUSH_NOTIFICATION, so reordering the constants changes the ids.
     */
    public int getNotificationId() {
        return NotificationIds.MLN_PUSH_NOTIFICATION.getId(ordinal());
    }

    /**
     * Matching is exact and case-sensitive: "wx" gives WEATHER, while "WX", null, "" or any
     * unknown key gives OTHER.
     */
    public static PushType parse(String type) {
        if (Strings.isNullOrEmpty(type)) {
            return PushType.OTHER;
        }
        switch (type) {
            case "wx":
                return WEATHER;
            case "news":
                return NEWS;
            default:
                return OTHER;
        }
    }
}
