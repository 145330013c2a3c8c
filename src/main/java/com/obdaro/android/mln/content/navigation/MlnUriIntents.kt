/*
 * Builds Intents that open app screens for a content MlnUri, and launches them as a back stack.
 * forUri and forScreen each choose one screen, one from the URI's filters and the other from a
 * click action's screen type. navStack puts the home screen at the bottom, then a category level,
 * then an article or click-action screen. launchIntents sends that list as one one-shot
 * PendingIntent, so the last Intent is shown with the others beneath it. shareIntent is separate:
 * it records a share event on the session and wraps an ACTION_SEND in a chooser.
 */
package com.obdaro.android.mln.content.navigation

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.HomeScreenActivity
import com.obdaro.android.mln.app.activity.TesterLoginActivity
import com.obdaro.android.mln.app.ui.stream.gallery.activities.GalleryActivity
import com.obdaro.android.mln.app.ui.stream.gallery.activities.ImageViewerActivity
import com.obdaro.android.mln.app.ui.stream.video.activities.VideoStreamActivity
import com.obdaro.android.mln.articles.web.ViewArticleSetActivity
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.video.FullscreenVideoViewerActivity
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.ClickAction.ScreenType
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.google.common.collect.ImmutableList
import timber.log.Timber

object MlnUriIntents {

    @JvmStatic
    fun forRoot(context: Context): Intent = HomeScreenActivity.newIntent(context)

    @JvmStatic
    fun forCategory(context: Context, uri: MlnUri): Intent =
            ViewCategoryActivity.newIntent(context, uri)

    /**
     * Subcategories open the same ViewCategoryActivity as categories; only the URI passed in tells
     * them apart.
     */
    @JvmStatic
    fun forSubcategory(context: Context, uri: MlnUri): Intent =
            ViewCategoryActivity.newIntent(context, uri)

    @JvmStatic
    fun forArticle(context: Context, uri: MlnUri): Intent =
            ViewArticleSetActivity.newIntent(context, uri)

    @JvmStatic
    fun forGallery(context: Context, uri: MlnUri): Intent =
            GalleryActivity.newIntent(context, uri)

    @JvmStatic
    fun forImageViewer(context: Context, uri: MlnUri): Intent =
            ImageViewerActivity.newIntent(context, uri)

    @JvmStatic
    fun forVideoViewer(context: Context, uri: MlnUri): Intent =
            FullscreenVideoViewerActivity.newIntent(context, uri)

    @JvmStatic
    fun forVideoStream(context: Context, uri: MlnUri): Intent =
            VideoStreamActivity.newIntent(context, uri)

    @JvmStatic
    fun forUri(context: Context, uri: MlnUri?): Intent = when {
        uri == null -> forRoot(context)
        uri.articleFilter != null -> forArticle(context, uri)
        uri.subcategoryFilter != null -> forSubcategory(context, uri)
        uri.categoryFilter != null -> forCategory(context, uri)
        else -> forRoot(context)
    }

    @JvmOverloads
    @JvmStatic
    fun navStack(
            context: Context,
            clickAction: ClickAction? = null,
            uri: MlnUri? = null
    ): List<Intent> {
        // Home is always the bottom entry, except in the test-mode branch below, which replaces
        // the whole builder.
        var builder = ImmutableList.Builder<Intent>().add(forRoot(context))
        if (uri != null) {
            // The subcategory is preferred so that at most one category level is stacked, even
            // when both filters are set.
            if (uri.subcategoryFilter != null) builder.add(forSubcategory(context, uri))
            else if (uri.categoryFilter != null) builder.add(forCategory(context, uri))

            // The click action replaces the article screen only when the URI has an article
            // filter; otherwise clickAction is ignored. Example: a URI with category and article
            // filters plus an IMAGE_VIEWER click action gives [home, category, image viewer for
            // the click action's content URI].
            if (uri.articleFilter != null) {
                if (clickAction != null)
                    builder.add(forScreen(context, clickAction.screenType, clickAction.contentUri))
                else
                    builder.add(forArticle(context, uri))
            }
        } else {
            // With no URI in test-mode builds, the stack is the tester login screen alone, and the
            // home screen is dropped.
            if (BuildConfig.TEST_MODE) {
                builder = ImmutableList.builder<Intent>()
                builder.add(TesterLoginActivity.newIntent(context))
            }
        }
        return builder.build()
    }

    @JvmStatic
    fun launchIntents(context: Context, intents: List<Intent>) = launchIntents(context, *intents.toTypedArray())

    @JvmStatic
    fun launchIntents(context: Context, vararg intentList: Intent) {
        // FLAG_ONE_SHOT lets the PendingIntent be sent only once, and the Intents open in list
        // order with the last one on top.
        val activities = PendingIntent.getActivities(context, NotificationIds.MLN_URI_INTENTS_TASK_STACK.getId(0),
                intentList, PendingIntent.FLAG_ONE_SHOT)
        // A cancelled PendingIntent is only logged, so callers get no error when the launch fails.
        try {
            activities.send()
        } catch (e: PendingIntent.CanceledException) {
            Timber.w(e, "Failed to launch task stack with")
        }
    }

    @JvmStatic
    fun shareIntent(context: Context, shareable: Shareable.Share): Intent =
        shareIntent(context, shareable, null)

    @JvmStatic
    fun shareIntent(context: Context, shareable: Shareable.Share, imageUri: Uri?): Intent {
        val instance = MLNSession.getExistingInstance(context)
        val link = shareable.link
        val title: String? = shareable.title
        // The share event is recorded as soon as the Intent is built, before the user picks a
        // target or cancels the chooser.
        instance.recordEvent(instance.eventFactory.createContentShareEvent(link))

        val shareText = context.getString(R.string.share_article_body, link, "Example Network")
        val intent = Intent(Intent.ACTION_SEND).apply {
            // With an image attached, the MIME type is widened to any type so that targets
            // handling the stream are offered. Without one, it stays plain text.
            type = if (imageUri == null) "text/plain" else "*/*"
            putExtra(Intent.EXTRA_TEXT, shareText)
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TITLE, title)
            if (imageUri != null) {
                putExtra(Intent.EXTRA_STREAM, imageUri)
                // Assigning flags replaces any earlier ones. Both grants let the chosen app read
                // and write the image URI.
                flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
        }
        return Intent.createChooser(intent, context.resources.getString(R.string.share))
    }

    @JvmStatic
    fun forScreen(context: Context, screenType: ScreenType, contentUri: MlnUri): Intent =
            when (screenType) {
                // The when must cover every ScreenType, because it is used as an expression
                // returning an Intent.
                ScreenType.IMAGE_VIEWER -> forImageViewer(context, contentUri)
                ScreenType.IMAGE_GALLERY -> forGallery(context, contentUri)
                ScreenType.VIDEO_VIEWER -> forVideoViewer(context, contentUri)
                ScreenType.VIDEO_GALLERY -> forVideoStream(context, contentUri)
                ScreenType.ARTICLE_VIEWER -> forArticle(context, contentUri)
                ScreenType.SUBCATEGORY_VIEWER -> forSubcategory(context, contentUri)
            }
}
