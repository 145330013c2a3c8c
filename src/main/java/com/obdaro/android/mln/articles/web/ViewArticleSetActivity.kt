/*
 * Shows a swipeable set of articles in a ViewPager, opened at the article named by a uri taken
 * from saved state or the launch intent. onCreate resolves that uri, then wires the pager and
 * toolbar; when content becomes available, onContentAvailable builds the adapter, selects the
 * matching article, records the open event and hands the list to every registered ArticlePage.
 * Each later page change rebuilds the menu, records a swipe and, through updateActiveArticle,
 * rewrites currentUri and the ad targeting. Registered pages also receive font size changes, and
 * checkPaywall overlays a PaywallFragment when the meter denies access.
 */
package com.obdaro.android.mln.articles.web

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.math.MathUtils
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.articles.ArticleViewBaseActivity
import com.obdaro.android.mln.articles.FontSizeSelectionDialogFragment
import com.obdaro.android.mln.articles.paywall.PaywallChecker
import com.obdaro.android.mln.articles.paywall.PaywallFragment
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.events.generic.PaywallEvent
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.uri.MlnNavUri
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.util.Articles
import com.obdaro.paywall.PaywallResponse
import com.ixrotor.android.mln.views.utils.AppThemeTinter

import timber.log.Timber

class ViewArticleSetActivity : ArticleViewBaseActivity(),
        ViewPager.OnPageChangeListener,
        ArticlePageManager,
        PaywallChecker,
        PaywallFragment.PaywallStatusListener,
        FontSizeSelectionDialogFragment.FontSizeChangeListener {

    /**
     * Assigned only after the early returns in onCreate, so onCreateOptionsMenu checks
     * isInitialized before use and onDestroy guards its access.
     */
    private lateinit var articlePager: ViewPager

    /**
     * Stays null until onContentAvailable; its article list backs currentArticle and the menu.
     */
    private var articleAdapter: ArticlePageAdapter? = null
    /**
     * Holds the pages that registered themselves; being a set, a page counts once however often it
     * registers.
     */
    private lateinit var articlePages: MutableSet<ArticlePage>

    /**
     * Starts as the launch or saved uri, then updateActiveArticle replaces it with the uri of the
     * shown article; getTargetUri and onSaveInstanceState both read it.
     */
    private lateinit var currentUri: MlnUri

    /**
     * Set true only after the first adapter has been installed and its item selected, so a page
     * selection fired during that first setup records no swipe event.
     */
    private var hasSentArticleOpenMetric = false

    /**
     * getOrNull yields null both before an adapter exists and for an index outside the list.
     */
    private val currentArticle: Article?
        get() = articleAdapter?.articles?.getOrNull(articlePager.currentItem)

    override fun onCreate(savedInstanceState: Bundle?) {
        // A saved uri wins over the launch extra, so after recreation the pager reopens on the
        // last viewed article rather than the one first opened. No uri from either source finishes
        // the activity; super.onCreate still runs, and the base classes skip their setup then.
        val targetUri = savedInstanceState?.getSerializable(SS_CURRENT_ARTICLE_URI) as? MlnUri ?:
                intent.extras?.getSerializable(EXTRA_TARGET_URI) as? MlnUri

        if (null == targetUri) {
            Timber.w("Unable to start ViewArticleSetActivity without a starting or resuming uri")
            finish()
            // Android throws if an activity's onCreate does not call through to super, even when
            // the activity is already finishing.
            super.onCreate(savedInstanceState)
            return
        }

        // getTargetUri returns currentUri, so both fields are set before super.onCreate runs the
        // base setup.
        articlePages = mutableSetOf()

        currentUri = targetUri
        super.onCreate(savedInstanceState)

        // Returning here leaves articlePager and the adapter unset; the menu code and onDestroy
        // both tolerate that.
        if(isFinishing || isExpiring())
            return

        setContentView(R.layout.article_pager)
        with(findViewById<View>(R.id.root_view)){
            articlePager = findViewById<View>(R.id.articlePager) as? ViewPager
                    ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(R.id.articlePager)} and type ${ViewPager::class.java.simpleName}")
            with(articlePager){
                // Clearing first ensures this activity is the only page listener on the pager.
                clearOnPageChangeListeners()
                addOnPageChangeListener(this@ViewArticleSetActivity)
            }

            with(findViewById<View>(R.id.toolbar) as? Toolbar
                    ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(R.id.toolbar)} and type ${Toolbar::class.java.simpleName}")) toolbar@{
                with(this@ViewArticleSetActivity){
                    // setSupportActionBar belongs to the activity, so the receiver is switched
                    // away from the root view.
                    setSupportActionBar(this@toolbar)
                }

                with(supportActionBar) {
                    this?.setDisplayHomeAsUpEnabled(true)
                    this?.setDisplayShowTitleEnabled(false)
                }

                with(MobileLocalNews.getAppThemeTinter()){
                    tintActivity(this@ViewArticleSetActivity, this@toolbar)
                }
            }
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Because currentUri follows each page change, a recreated activity reopens on the last
        // viewed article.
        outState.putSerializable(SS_CURRENT_ARTICLE_URI, currentUri)
    }

    override fun onDestroy() {
        super.onDestroy()

        try {
            // Either lateinit field may be unset if onCreate returned early; the resulting
            // exception is caught and only logged.
            articlePages.clear()
            articlePager.clearOnPageChangeListeners()
        } catch (t: Throwable) {
            Timber.d(t, "Failed while trying to clean up ViewArticleSetActivity")
        }

    }

    override fun onBackPressed() {
        // any stops at the first page returning true, so with two pages where the first overrides,
        // the second is never asked; with no pages, the default back handling runs.
        val anyRequiresBackButtonOverride: Boolean = articlePages.any { it.shouldOverrideBackPressed() }

        if (!anyRequiresBackButtonOverride) {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // Until the pager and articles exist the menu stays empty; invalidateOptionsMenu in
        // onContentAvailable and onPageSelected rebuilds it later.
        if (!this::articlePager.isInitialized) {
            return true
        }

        val currentArticles = articleAdapter?.articles ?: return true
        if (currentArticles.isEmpty()) {
            return true
        }

        MenuInflater(this).inflate(R.menu.article_menu, menu)

        with(MobileLocalNews.getAppThemeTinter()) {

            menu.findItem(R.id.share).let {
                // A null current article, or one without share data, hides the share item.
                it.isVisible = currentArticle?.let { article -> Articles.hasShareData(article) } ?: false
                it.icon = AppThemeTinter.colorizeDrawable(it.icon, invertColor)
                it.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }

            menu.findItem(R.id.changeFontSize).let {
                it.icon = AppThemeTinter.colorizeDrawable(it.icon, invertColor)
                it.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
        }

        return true
    }

    override fun getAudioFrameId(): Int? {
        return R.id.audio_dash_frame
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home finishes the activity instead of navigating up.
            android.R.id.home -> finish()
            R.id.changeFontSize -> showFontSizeOverview()
            R.id.share -> shareCurrentArticle()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun getTargetUri(): MlnUri? {
        return currentUri
    }

    override fun onContentAvailable() {
        invalidateOptionsMenu()

        val articles = articles
        // Without a filter the first article is shown; with one, the first match is used, for
        // example index 2 when the third article matches; -1 means no match.
        val targetArticle = currentUri.articleFilter?.let { f -> articles.indexOfFirst { f.call(it) } } ?: 0
        if(targetArticle < 0){
            Timber.d("Unable to find article to display $currentUri - $articles")
            finish()
            return
        }

        // Each call installs a fresh adapter over the whole list, replacing any earlier one.
        articleAdapter = ArticlePageAdapter(supportFragmentManager, articles).also {
            articlePager.adapter = it
            articlePager.currentItem = targetArticle
        }

        if(!hasSentArticleOpenMetric){
            hasSentArticleOpenMetric = true
            MLNSession.getExistingInstance(this).run {
                recordEvent(eventFactory.createArticleSetOpenEvent(getCategory(), getSubcategory()))
            }
        }

        // Pages that registered before content arrived receive it here; later ones get it in
        // registerArticlePage.
        articlePages.forEach {
            it.setContent(subcategory, articles)
        }
        updateActiveArticle()
    }

    override fun registerArticlePage(page: ArticlePage) {
        // Returning early keeps an already registered page from being handed the content a second
        // time.
        if(articlePages.contains(page)){
            return
        }

        articlePages.add(page)

        // With no adapter yet, the page waits for onContentAvailable to supply the list.
        articleAdapter?.articles?.let{
            page.setContent(subcategory, it)
        }
    }

    override fun unregisterArticlePage(page: ArticlePage) {
        articlePages.remove(page)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
        // The banner check runs only once scrolling settles, not on every intermediate state.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            checkBannerDodge()
        }
    }

    override fun onPageSelected(position: Int) {
        // A swipe is counted only after the open event for this set has been recorded.
        if(hasSentArticleOpenMetric){
            MLNSession.getExistingInstance(this).run {
                recordEvent(eventFactory.createArticleSwipeEvent())
            }
        }
        invalidateOptionsMenu()
        updateActiveArticle()
    }

    override fun checkPaywall(id: String) {
        val session = MLNSession.getExistingInstance(this)
        session.getPaywall()?.let { paywall ->
            if(paywall.status?.isPaywallEnabled != true) return
            with(subcategory){
                if(!isMetered){
                    Timber.d("Paywall does not meter subcategory %s", name)
                    return
                }
                // Only DENIED_BY_METER acts: it records a LIMIT event and adds PaywallFragment
                // into paywallRoot; the allowed results only log.
                paywall.requestItemAccess(id).let { paywallResponse ->
                    when (paywallResponse.requestResult) {
                        PaywallResponse.Result.ALLOWED -> Timber.d("Paywall allowed access to already viewed article %s", id)
                        PaywallResponse.Result.ALLOWED_BY_METER -> Timber.d("Paywall allowed metered access to article %s", id)
                        PaywallResponse.Result.DENIED_BY_METER -> {
                            session.recordEvent(PaywallEvent(MobileLocalNews.getClock().timestamp(), PaywallEvent.Status.LIMIT))
                            Timber.d("Paywall meter denied access to %s", id)
                            supportFragmentManager.beginTransaction()
                                    .add(R.id.paywallRoot, PaywallFragment.newInstance())
                                    .commit()
                        }
                        // A null result is logged as an error and grants nothing further.
                        null -> Timber.e("Paywall response had null requestResult")
                        else -> {
                        }
                    }
                }
            }
        }
    }

    override fun onPaywallDismissed(fragment: PaywallFragment) {
        // The fragment removes itself through this callback once dismissed.
        supportFragmentManager.beginTransaction().remove(fragment).commit()
    }

    override fun onFontSizeChanged(sizeIndex: Int) {
        // Keep the index within the supported range of font sizes
        val clampedSize = MathUtils.clamp(sizeIndex, 0, 4)
        // Persisting the index makes the font size dialog open at it next time; each registered
        // page is updated right away.
        Persistence.setArticleFontSizeIndex(MobileLocalNews.getSharedPreferences(this), clampedSize)
        articlePages.forEach { it.setFontSizeIndex(clampedSize) }
    }

    /**
     * Runs after content loads and on each page change so that the saved uri, the ad targeting and
     * the current item agree. With no current article the uri holds a null guid and the ad content
     * url is null.
     */
    private fun updateActiveArticle() {
        currentArticle.let {
            Timber.d("Setting active article to (${articlePager.currentItem}) - ${it?.title}")
            currentUri = MlnNavUri(category.id, subcategory.id, it?.guid)
            // copy keeps the subcategory and location targeting and changes only the content url.
            AdTargeting.fromSubcategory(subcategory, MobileLocalNews.getDetectedLocation()).copy(
                            contentUrl = it?.link
                    ).also {
                        configureAdRequest(ContextId.ARTICLE, it)
                    }
        }
    }

    private fun showFontSizeOverview() {
        // The dialog starts at the stored index and reports the choice back through
        // onFontSizeChanged.
        FontSizeSelectionDialogFragment.create(
                Persistence.getArticleFontSizeIndex(MobileLocalNews.getSharedPreferences(this))
        ).show(supportFragmentManager, "dialog")
    }

    private fun shareCurrentArticle() {
        // Nothing is started when there is no current article or it has no share data.
        val shareData = currentArticle?.run(Articles::getShareData)
        shareData?.run {
            startActivity(MlnUriIntents.shareIntent(this@ViewArticleSetActivity, this))
        }
    }

    companion object {

        /**
         * The stored value is the serializable uri that onCreate prefers over the launch extra.
         */
        private const val SS_CURRENT_ARTICLE_URI = "ViewArticleSetActivity.SS_CURRENT_ARTICLE_INDEX"
        private const val EXTRA_TARGET_URI = "ViewArticleSetActivity.EXTRA_TARGET_URI"

        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri): Intent = Intent(context, ViewArticleSetActivity::class.java).apply {
            putExtra(EXTRA_TARGET_URI, uri)
        }
    }
}
