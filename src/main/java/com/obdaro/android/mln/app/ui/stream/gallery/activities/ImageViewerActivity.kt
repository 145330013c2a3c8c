/*
 * Shows one image, either from an ImageData carried in the intent or else by loading the uri's
 * gallery and taking its first image. Both routes end in show, which stores the data for share,
 * fills the views and rebuilds the menu. A null result puts the empty-gallery text in the title.
 * The fade is applied on open and on finish only for intents built by newIntentWithTransition.
 */
package com.obdaro.android.mln.app.ui.stream.gallery.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.ToolbarActivity
import com.obdaro.android.mln.app.ui.stream.util.showImage
import com.obdaro.android.mln.app.ui.stream.util.showText
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.MediaEntry
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.util.Articles

import java.io.Serializable

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Shows one image with its title, description and author, and shares it. It is given the image,
 * or an MlnUri naming the article whose first image it shows.
 */
class ImageViewerActivity : ToolbarActivity() {

    /**
     * An image as the viewer shows it; share is null when there is nothing to share.
     */
    class ImageData(val url: String, val share: Shareable.Share?, val title: String?,
                    val description: String?, val author: String?) : Serializable {
        /**
         * Built by GalleryContent.imageData. It is Serializable so it can travel as an intent
         * extra.
         */
        companion object {
            /**
             * The article's image, with the article's title, author and share.
             */
            fun of(article: Article, image: MediaEntry) = ImageData(image.url, Articles.getShareData(article),
                    article.title, image.description, article.author)
        }
    }

    /**
     * Null while loading or when nothing was found, which leaves share null.
     */
    private var image: ImageData? = null
    private var loading: Subscription? = null

    override val share: Shareable.Share?
        get() = image?.share

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!showScreen(R.layout.activity_image_viewer)) {
            return
        }
        if (intent.getBooleanExtra(EXTRA_TRANSITION, false)) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        // A given image takes priority; the uri is read only when no image extra is present.
        val given = intent.getSerializableExtra(EXTRA_IMAGE) as ImageData?
        if (given != null) {
            show(given)
        } else {
            // The map yields null for a gallery with no images, so show(null) can run on success
            // as well as on error.
            loading = GalleryContent.find(intent.getSerializableExtra(EXTRA_URI) as MlnUri)
                    .map { content -> content.images.firstOrNull()?.let { content.imageData(it) } }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ show(it) }, {
                        Timber.w(it, "No image for %s", intent.getSerializableExtra(EXTRA_URI))
                        // A failed load shows the same empty state as a gallery without images.
                        show(null)
                    })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        loading?.unsubscribe()
    }

    private fun show(data: ImageData?) {
        image = data
        findViewById<ImageView>(R.id.viewer_image).showImage(data?.url)
        findViewById<TextView>(R.id.viewer_title).text = data?.title ?: getString(R.string.gallery_empty)
        findViewById<TextView>(R.id.viewer_description).showText(data?.description)
        // The author line has content only when there is an author, formatted through
        // image_viewer_author. Without an author, showText gets null.
        findViewById<TextView>(R.id.viewer_author).showText(data?.author?.let { getString(R.string.image_viewer_author, it) })
        invalidateOptionsMenu()
    }

    override fun finish() {
        super.finish()
        // The same fade is applied when closing, so only transition launches change the closing
        // animation.
        if (intent.getBooleanExtra(EXTRA_TRANSITION, false)) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    companion object {
        private const val EXTRA_URI = "ImageViewerActivity.EXTRA_URI"
        private const val EXTRA_IMAGE = "ImageViewerActivity.EXTRA_IMAGE"
        private const val EXTRA_TRANSITION = "ImageViewerActivity.EXTRA_TRANSITION"

        /**
         * The first image of the article the uri names.
         */
        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri): Intent =
                Intent(context, ImageViewerActivity::class.java).putExtra(EXTRA_URI, uri)

        /**
         * The given image, faded in over the screen that opens it.
         */
        @JvmStatic
        fun newIntentWithTransition(context: Context, image: ImageData): Intent =
                Intent(context, ImageViewerActivity::class.java).putExtra(EXTRA_IMAGE, image).putExtra(EXTRA_TRANSITION, true)
    }
}
