package com.obdaro.android.mln.app.activity

import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem

import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.ExpirableActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.impl.Shareable

/**
 * A screen under its own toolbar, tinted with the app's colour, whose up arrow closes it and whose
 * share item shares what the screen shows, while there is something to share.
 */
abstract class ToolbarActivity : ExpirableActivity() {

    protected open val share: Shareable.Share?
        get() = null

    /**
     * Shows the layout, which has a Toolbar with the id toolbar; false when the screen is going
     * away instead (the app is loading again, or the session has expired).
     */
    protected fun showScreen(layout: Int): Boolean {
        if (isFinishing || isExpiring) {
            return false
        }
        setContentView(layout)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        MobileLocalNews.getAppThemeTinter().tintActivity(this, toolbar)
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.screen_share_menu, menu)
        menu.findItem(R.id.screen_share).isVisible = share != null
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        R.id.screen_share -> {
            share?.let { startActivity(MlnUriIntents.shareIntent(this, it)) }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}
