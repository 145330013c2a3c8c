/*
 * Suppresses JavaScript alert, confirm and prompt dialogs from pages by cancelling and logging
 * each one. When the parent client returns no video loading progress view, it supplies an empty
 * View instead.
 */
package com.obdaro.android.mln.app.ui.article

import android.content.Context
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebView

import com.obdaro.android.mln.web.browser.WebBrowserChromeClient
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

import timber.log.Timber

/**
 * Overrides needed WebChromeClient methods to provide default functionality
 */
class ArticlePageChromeClient(context: Context, callback: WebBrowserChromeClient.WebViewVideoSupportCallback) : WebBrowserChromeClient(callback) {

    /**
     * Nullable, so the progress-view fallback below yields null once this is null.
     */
    val context: Context? by WeakRef(context)

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        // Returning true after cancel tells WebView the dialog was handled, so none is shown and
        // the script sees it as dismissed.
        result.cancel()
        Timber.d("blocking js alert from: $url")
        return true
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        result.cancel()
        Timber.d("blocking js confirm from: $url")
        return true
    }

    override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
        result.cancel()
        Timber.d("blocking js prompt from: $url")
        return true
    }

    override fun getVideoLoadingProgressView(): View? = super.getVideoLoadingProgressView()
        ?: context?.let { View(it) }
}
