/*
 * Loads the gallery for the intent's MlnUri off the main thread through GalleryContent.find. It
 * then fills a ViewPager with one page per image and keeps a position label in step with the
 * selected page. The loaded GalleryContent is kept in gallery, which share reads, so the options
 * menu is rebuilt once the content arrives. The loading subscription is kept so onDestroy can drop
 * it. A failed load writes the empty-gallery text into the header and makes the header visible
 * even when the intent asked to hide it.
 */
package com.obdaro.android.mln.app.ui.stream.gallery.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.ToolbarActivity
import com.obdaro.android.mln.app.ui.stream.util.showImage
import com.obdaro.android.mln.app.ui.stream.util.showText
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.util.Articles

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * The images of the article an MlnUri names, one page each, with their captions; a tap on a page
 * opens the image viewer. With the header, the gallery's title and the page's place in it show
 * above the pages. Showing a gallery records an image-slideshow view.
 */
class GalleryActivity : ToolbarActivity() {

    /**
     * Null until a load succeeds; until then share is null as well.
     */
    private var gallery: GalleryContent? = null
    private var loading: Subscription? = null

    override val share: Shareable.Share?
        get() = gallery?.let { Articles.getShareData(it.article) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When showScreen returns false nothing below runs, so no views are looked up and no load
        // starts.
        if (!showScreen(R.layout.activity_gallery)) {
            return
        }
        // The header shows unless the intent says otherwise; an intent without the extra shows it.
        findViewById<View>(R.id.gallery_header).visibility =
                if (intent.getBooleanExtra(EXTRA_HEADER, true)) View.VISIBLE else View.GONE

        // The cast throws when the extra is missing, so every intent needs the uri extra that
        // newIntent sets.
        val uri = intent.getSerializableExtra(EXTRA_URI) as MlnUri
        // The search runs on the io scheduler and delivers on the main thread, where show and the
        // error branch touch views.
        loading = GalleryContent.find(uri)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ show(it, savedInstanceState == null) }, {
                    Timber.w(it, "No gallery for %s", uri.asStringUrl())
                    findViewById<TextView>(R.id.gallery_title).setText(R.string.gallery_empty)
                    // Forced visible so the empty text shows even when EXTRA_HEADER hid the
                    // header.
                    findViewById<View>(R.id.gallery_header).visibility = View.VISIBLE
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a load still in flight so its callbacks never reach this destroyed activity's
        // views.
        loading?.unsubscribe()
    }

    /**
     * firstShow is true only when there was no saved state, so recreating the activity does not
     * record the slideshow view again.
     */
    private fun show(content: GalleryContent, firstShow: Boolean) {
        gallery = content
        title = content.subcategory.name
        val images = content.images
        val pager = findViewById<ViewPager>(R.id.gallery_pager)
        val position = findViewById<TextView>(R.id.gallery_position)
        findViewById<TextView>(R.id.gallery_title).text = content.article.title
        pager.adapter = PageAdapter(content)
        // Labels are 1-based: selecting page 0 of 7 images formats gallery_position with 1 and 7.
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(page: Int) {
                position.text = getString(R.string.gallery_position, page + 1, images.size)
            }
        })
        // Set once here for the current item, because onPageSelected only reports later changes.
        // With no images the label shows the empty text instead.
        position.showText(if (images.isEmpty()) getString(R.string.gallery_empty)
                          else getString(R.string.gallery_position, pager.currentItem + 1, images.size))
        // Rebuilds the menu now that share has data.
        invalidateOptionsMenu()
        if (firstShow) {
            val session = MLNSession.getExistingInstance(this)
            session.recordEvent(session.eventFactory.createImageSlideshowViewEvent(
                    content.subcategory.parent, content.subcategory, content.article))
        }
    }

    /**
     * A page for each image: the image and its caption.
     */
    private class PageAdapter(private val content: GalleryContent) : PagerAdapter() {

        /**
         * Read once because GalleryContent.images maps the media list again on every access.
         */
        private val images = content.images

        override fun getCount() = images.size

        /**
         * Each page view is itself the key instantiateItem returns, so identity is the test.
         */
        override fun isViewFromObject(view: View, page: Any) = view === page

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val image = images[position]
            val page = LayoutInflater.from(container.context).inflate(R.layout.gallery_page, container, false)
            page.findViewById<ImageView>(R.id.image).showImage(image.url)
            page.findViewById<TextView>(R.id.title).showText(image.title)
            page.findViewById<TextView>(R.id.caption).showText(image.description)
            // The tap passes this image's ready-built data, so the viewer shows it without loading
            // the article again.
            page.setOnClickListener {
                it.context.startActivity(ImageViewerActivity.newIntentWithTransition(it.context, content.imageData(image)))
            }
            // The adapter adds the page to the container itself, and destroyItem removes that same
            // view.
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
            container.removeView(page as View)
        }
    }

    companion object {
        private const val EXTRA_URI = "GalleryActivity.EXTRA_URI"
        private const val EXTRA_HEADER = "GalleryActivity.EXTRA_HEADER"

        /**
         * The gallery of the article the uri names; without the header when showHeader is false,
         * e.g. when it opens from the article, whose title is already on screen.
         */
        @JvmStatic
        @JvmOverloads
        fun newIntent(context: Context, uri: MlnUri, showHeader: Boolean = true): Intent =
                Intent(context, GalleryActivity::class.java).putExtra(EXTRA_URI, uri).putExtra(EXTRA_HEADER, showHeader)
    }
}
