/*
 * Holds the analytics event strings as public constants: four category labels, three shared
 * labels, and action labels grouped by comment under the category they belong to, with no behavior
 * of its own.
 */
package com.obdaro.android.mln.session;

/**
 * The category and action labels of the recorded events, which spell the same strings out
 * themselves; downstream reports group by them, so treat the strings as stable identifiers.
 */
public class EventConstants {

    public static final String EVENT_CATEGORY_APPLICATION = "Application";
    public static final String EVENT_CATEGORY_CONTENT = "Content";
    /**
     * App Open serves both as a category and as the heading of the Launcher and Push actions
     * further down, so the same word pair appears on both sides of a recorded event.
     */
    public static final String EVENT_CATEGORY_APP_OPEN = "App Open";
    public static final String EVENT_CATEGORY_NAVIGATION = "Navigation";

    public static final String FRONTPAGE = "Front Page";
    /**
     * This is the only value ending in a colon and a space; any text built by appending to it
     * depends on that suffix staying as it is.
     */
    public static final String ROOT_CATEGORY = "Root Category: ";
    public static final String UNKNOWN = "Unknown";

//    Application Events
    public static final String EVENT_ACTION_AUDIO_PLAYED = "Audio Played";
    public static final String EVENT_ACTION_ARTICLE_SET_OPEN = "Article Set Open";
    public static final String EVENT_ACTION_ARTICLE_VIEWED = "Article Viewed";
    public static final String EVENT_ACTION_IMAGE_VIEWED = "Image Viewed";
    public static final String EVENT_ACTION_VIDEO_PLAYED = "Video Played";
    public static final String EVENT_ACTION_WEB_PAGE_VIEWED = "Web Page Viewed";
    public static final String EVENT_ACTION_MEDIA_FAILED = "Media Failed";
    public static final String EVENT_ACTION_PAYWALL = "Paywall";
    public static final String EVENT_ACTION_PUSH_OPTION = "Push Open";
    public static final String EVENT_ACTION_PUS_SUBSCRIPTION = "Push Subscription";

//    App Open Events
    public static final String EVENT_ACTION_APP_OPEN_LAUNCHER = "Launcher";
    public static final String EVENT_ACTION_APP_OPEN_PUSH = "Push";

//    Navigation Events
    public static final String EVENT_ACTION_CATEGORY_SELECTED = "Category Selected";
    public static final String EVENT_ACTION_SUBCATEGORY_SELECTED = "Subcategory Selected";
    public static final String EVENT_ACTION_SCROLL_STREAM = "Scrolled Stream";
    public static final String EVENT_ACTION_WEATHER_WIDGET_CLICK = "Weather Widget Clicked";
    public static final String EVENT_ACTION_SWIPE = "Swipe";
    /**
     * This one lacks the EVENT_ACTION_ prefix but sits among the navigation actions, so search by
     * value as well as by prefix when listing actions.
     */
    public static final String USER_CLICK = "User Click";
    public static final String EVENT_ACTION_SHARE_VIA_ANDROID = "Share via Android";
}
