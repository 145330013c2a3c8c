/*
 * Holds app-level settings for the article template. Every field has @Expose, so a Gson built with
 * excludeFieldsWithoutExposeAnnotation serializes all eight.
 */
package com.obdaro.android.mln.articles.web

import com.google.gson.annotations.Expose

data class ArticleTemplateAppSettings(
        @Expose
        val tintColor: String,
        @Expose
        val tintInverted: Boolean,
        @Expose
        val currentFontIndex: Int,
        @Expose
        val supportsNativeAudio: Boolean,
        @Expose
        val debug: Boolean,
        @Expose
        val appId: String,
        @Expose
        val appName: String,
        @Expose
        val appVersion: String)
