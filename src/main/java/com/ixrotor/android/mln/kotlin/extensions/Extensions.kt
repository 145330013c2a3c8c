/*
 * General Android extensions: WebView setup for articles, styled-attribute parsing, fragment
 * argument building, preference and drawable lookups that fail loudly, null guards over several
 * values, and notification channel checks that work on every API level. Most helpers return their
 * receiver or a checked value, so they can be chained.
 */
package com.ixrotor.android.mln.kotlin.extensions

import android.app.Fragment
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.annotation.StyleableRes
import android.support.v4.content.ContextCompat
import android.support.v4.app.Fragment as SupportFragment
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView

import java.io.File

/**
 * Turns on JavaScript, DOM storage, databases and an app cache kept under cachePath, and bypasses
 * the HTTP cache with LOAD_NO_CACHE.
 */
fun WebView.articleConfig(cachePath: File) {
    settings.apply {
        javaScriptEnabled = true
        cacheMode = WebSettings.LOAD_NO_CACHE
        domStorageEnabled = true
        databaseEnabled = true
        setAppCacheEnabled(true)
        setAppCachePath(cachePath.absolutePath)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // mixedContentMode exists only from API 21, hence the version check.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        setRenderPriority(WebSettings.RenderPriority.HIGH)
        pluginState = WebSettings.PluginState.ON
    }

    isFocusable = true
    isFocusableInTouchMode = true
    scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
    isHorizontalScrollBarEnabled = false
    isVerticalScrollBarEnabled = false
    // Takes focus at setup so the page can receive keyboard input; the touch listener below takes
    // focus back on later taps.
    requestFocus(View.FOCUS_DOWN)
    setOnTouchListener(ArticleConfigTouchListener)
}

private object ArticleConfigTouchListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // A null event is passed on unhandled.
        val it = event ?: return false
        return when (it.action) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_UP -> {
                if (!v!!.hasFocus()) {
                    v.requestFocus()
                }
                // Returns false so the WebView still handles the touch itself; the listener only
                // moves focus.
                false
            }
            else -> false
        }
    }

}

inline fun <VALUE> AttributeSet?.styledAttributes(context: Context, @StyleableRes style: IntArray, parse: TypedArray.() -> VALUE) : VALUE {
    val styledAtts = context.obtainStyledAttributes(this, style)
    // The TypedArray is recycled after parse returns, so parse must copy out every value it needs.
    return styledAtts.parse().apply { styledAtts.recycle() }
}

/**
 * Runs body on args, or on a new Bundle when args is null, sets that bundle as the fragment's
 * arguments and returns the fragment for chaining.
 */
inline fun <T:Fragment>T.setArgs(args: Bundle? = null, body:Bundle.() -> Unit):T {
    return let {
        val bundle = args ?: Bundle()
        bundle.body()
        arguments = bundle
        this
    }
}

/**
 * Same as the framework-fragment version, for support-library fragments.
 */
inline fun <T:SupportFragment>T.setArgs(args: Bundle? = null, body:Bundle.() -> Unit):T {
    return let {
        val bundle = args ?: Bundle()
        bundle.body()
        arguments = bundle
        this
    }
}

inline fun <reified PREF:Preference>PreferenceFragmentCompat.findPref(@StringRes key:Int):PREF {
    // A missing preference or one of another type throws IllegalStateException naming the key's
    // resource entry.
    return findPreference(getString(key)) as? PREF ?: error("Unable to find preference for ${resources.getResourceEntryName(key)}")
}

inline fun <reified PREF:Preference>PreferenceFragmentCompat.findPref(@StringRes key:Int, body:PREF.() -> Unit):PREF {
    return (findPreference(getString(key)) as? PREF ?: error("Unable to find preference for ${resources.getResourceEntryName(key)}")).apply(body)
}

/**
 * Runs guarded only when every argument is non-null; otherwise it returns null, as guardLet(1,
 * null) { a, b -> a } does.
 */
inline fun <A:Any,B:Any,RETURN>guardLet(a:A?,b:B?,guarded:(A,B) -> RETURN) : RETURN? = a?.let { aLet -> b?.let { bLet -> guarded(aLet,bLet) } }
inline fun <A:Any,B:Any,C:Any,RETURN>guardLet(a:A?,b:B?,c:C?,guarded:(A,B,C) -> RETURN) : RETURN? = a?.let { aLet -> b?.let { bLet -> c?.let { cLet -> guarded(aLet,bLet,cLet) } } }
inline fun <A:Any,B:Any,C:Any,D:Any,RETURN>guardLet(a:A?,b:B?,c:C?,d:D?,guarded:(A,B,C,D) -> RETURN) : RETURN? = a?.let { aLet -> b?.let { bLet -> c?.let { cLet -> d?.let { dLet -> guarded(aLet,bLet,cLet,dLet) } } } }

/**
 * Throws IllegalStateException instead of returning null when no drawable is found.
 */
fun Context.findDrawable(@DrawableRes id:Int): Drawable = ContextCompat.getDrawable(this,id)
        ?: error("Unable to find drawable with id ${resources.getResourceName(id)?:id.toString(16)}")

/**
 * Channel groups exist only from API 26 (O); below that the result is always null, otherwise it is
 * the first group whose id matches.
 */
fun NotificationManager.getChannelGroup(groupId:String): NotificationChannelGroup? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notificationChannelGroups.find { it.id == groupId } else null

/**
 * Below API 26 there are no channels, so everything counts as enabled; so does a channel not
 * created yet, as nothing has turned it off.
 */
fun NotificationManager.isChannelEnabled(channelId:String) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getNotificationChannel(channelId)?.importance != NotificationManager.IMPORTANCE_NONE else true

/**
 * A channel counts as disabled only when its importance is IMPORTANCE_NONE.
 */
fun NotificationChannel.isChannelEnabled() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) importance != NotificationManager.IMPORTANCE_NONE else true
