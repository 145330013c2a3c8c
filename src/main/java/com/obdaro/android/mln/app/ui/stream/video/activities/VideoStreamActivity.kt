/*
 * Shows a video stream for one subcategory. It reads an MlnUri from its launch intent, finds the
 * matching category and subcategory through the content retriever, and hosts a VideoStreamFragment
 * for it, or finishes at once when nothing matches. The PlayerActivity controls (autoplay, next,
 * previous, return to stream), the menu and the back key all forward to that fragment. A
 * FullscreenManager made in onCreate is handed out through getSystemService and follows the
 * lifecycle: restarted in onStart, stopped in onStop, cleared and dropped in onDestroy.
 */
package com.obdaro.android.mln.app.ui.stream.video.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewStub
import android.widget.TextView

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.app.ui.stream.video.fragments.VideoStreamFragment
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.application.AudioEnabledActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.categoryviewer.FullscreenManager
import com.obdaro.android.mln.categoryviewer.FullscreenManagerService
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError
import com.ixrotor.android.mln.views.utils.AppThemeTinter

import java.io.Serializable

private const val TAG = "VideoStreamActivity"
/**
 * Key for the serialized MlnUri; newIntent writes it and onCreate reads it back, so both go
 * through this one constant.
 */
private val EXTRA_TARGET_URI = TAG + ".EXTRA_TARGET_URI"

class VideoStreamActivity : AudioEnabledActivity(), PlayerActivity {

    /**
     * Assigned only in onCreate's branch where a subcategory was found; onPrepareOptionsMenu
     * checks isInitialized before reading it.
     */
    lateinit var streamFrag: VideoStreamFragment
    lateinit var toolbar: Toolbar
    /**
     * Set to the first subcategory, within the first matching category, that the URI's filters
     * accept. It stays null when either filter is absent or nothing matches, and then onCreate
     * finishes.
     */
    private var subcategory: Subcategory? = null
    private var fullscreenManager: FullscreenManager? = null
    private val STREAM_TAG = "stream"
    private var autoPlayState = true
    /**
     * Holds no value of its own: reads and writes go straight to the fragment, so the fragment
     * keeps the setting.
     */
    override var autoPlay: Boolean
        get() = streamFrag.autoPlay
        set(value) {
            streamFrag.autoPlay = value
        }

    override fun returnToStream(fragTag: String) {
        streamFrag.returnToStream(fragTag)
    }

    override fun next() {
        streamFrag.next()
    }

    override fun previous() {
        streamFrag.previous()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Home closes the screen but still passes the item to the superclass, and its return
            // value is what this returns.
            android.R.id.home -> {
                finish()
                super.onOptionsItemSelected(item)
            }
            R.id.fullscreen_button -> {
                streamFrag.launchFullscreen()
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The fullscreen item's visibility follows whether the stream can go fullscreen; a screen
        // that finishes without its stream has none to ask.
        if (::streamFrag.isInitialized) menu.findItem(R.id.fullscreen_button)?.isVisible = streamFrag.canFullscreen()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.video_stream_menu, menu)
        AppThemeTinter.colorizeMenu(menu, Color.WHITE)
        return true
    }

    // Hands out the fullscreen manager to callers that look it up as a system service; other
    // names get the platform's answer, which is null for a service the device doesn't have.
    override fun getSystemService(name: String): Any? {
        val fm = fullscreenManager
        return if (FullscreenManagerService.Util.SERVICE_NAME == name && fm != null)
            fm
        else
            super.getSystemService(name)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base class may have sent the app to its loader, which starts this screen again.
        if (isFinishing || isExpiring) return
        setContentView(R.layout.activity_video_stream)
        fullscreenManager = FullscreenManager(this)

        (findViewById<View>(R.id.toolbar_stub) as ViewStub).inflate()
        toolbar = findViewById<Toolbar>(R.id.toolbar).apply {
            val titleView = findViewWithError<TextView>(R.id._title)
            // The visible title goes in the custom TextView, and the toolbar's own title is
            // blanked so it doesn't show a second title.
            titleView.text = "Videos"
            title = ""
            setSupportActionBar(this)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        AppThemeTinter.colorizeToolbar(toolbar, null, Color.WHITE, Color.WHITE, this)
        // Relies on newIntent having stored the URI under EXTRA_TARGET_URI.
        val uri : MlnUri =  (intent.extras?.getSerializable(EXTRA_TARGET_URI) as MlnUri)
        if (uri.categoryFilter !=null) {
            val contentRetriever: ContentRetriever = MobileLocalNews.getContentRetriever()
            // `== true` counts a null filter result as no match, so the first category whose
            // filter returns true is chosen.
            val category = contentRetriever.categories.find { t -> uri.categoryFilter?.call(t) == true }
            if ( category !=null && uri.subcategoryFilter != null) {
                subcategory = category.subcategories.find{
                    t -> uri.subcategoryFilter?.call(t) == true
                }
            }
        }
        // A local copy lets the null check smart-cast; the mutable property itself can't be
        // smart-cast.
        val subcategory = this.subcategory
        if (subcategory ==null) {
            finish()
        } else {
            // Made only for a subcategory that exists: its arguments can't be made for any other.
            streamFrag = VideoStreamFragment.newInstance(uri)
            // Tagged STREAM_TAG in fragment_container; commit only schedules the add, so the
            // fragment's view appears later.
            supportFragmentManager.beginTransaction().apply {
                add(R.id.fragment_container, streamFrag, STREAM_TAG)
            }.commit()
            // Ads are requested in the category context, targeted from this subcategory and the
            // detected location.
            configureAdRequest(ContextId.CATEGORY, AdTargeting.fromSubcategory(
                    subcategory, MobileLocalNews.getDetectedLocation()))
        }
    }

    override fun onStart() {
        super.onStart()
        // Skipped while expiring, matching onCreate's early return for a screen that is being
        // replaced.
        if (!isExpiring) fullscreenManager?.restart()
    }

    override fun onStop() {
        super.onStop()
        fullscreenManager?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After clearing, the field is nulled so getSystemService falls back to the platform for
        // the fullscreen service name.
        fullscreenManager?.clear()
        fullscreenManager = null
    }

    override fun onBackPressed() {
        // The fragment gets the back key first; only when it returns false does the activity
        // handle it.
        if (!streamFrag.backPressed()) super.onBackPressed()
    }

    companion object {
        /**
         * Lets Java callers write VideoStreamActivity.newIntent without going through the
         * companion object.
         */
        @JvmStatic
        fun newIntent(context: Context, uri : MlnUri): Intent =
                Intent(context, VideoStreamActivity::class.java).
                        putExtra(EXTRA_TARGET_URI,uri as Serializable)
    }
}
