package com.obdaro.android.mln.app.ui.article

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.articles.ArticleViewBaseActivity
import com.obdaro.android.mln.articles.paywall.PaywallChecker
import com.obdaro.android.mln.articles.web.ArticlePage
import com.obdaro.android.mln.articles.web.ArticlePageManager
import com.obdaro.android.mln.articles.web.extensions.ExtensibleWebClient
import com.obdaro.android.mln.articles.web.extensions.FacebookAuthExtension
import com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension
import com.obdaro.android.mln.web.browser.WebBrowserChromeClient
import com.obdaro.android.mln.web.signals.AppEventSignal
import com.obdaro.android.mln.web.signals.NavigationSignal
import com.obdaro.android.mln.web.signals.OpenSignal
import com.obdaro.android.mln.web.signals.SignalReceiver
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.google.common.collect.ImmutableList

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

/**
 * One article of the reader: the article HTML template filled with the article, in a web view that
 * sits in a list with a topper above and the article's rectangle ad below. The page registers with
 * its activity ([ArticlePageManager]), which hands it the subcategory's articles; when it becomes
 * the page in view, the activity's paywall is asked for the article and the view is counted.
 */
class ArticlePageFragment : Fragment(), ArticlePage, SignalReceiver, WebBrowserChromeClient.WebViewVideoSupportCallback {

    /**
     * A page without a guid can never find its article, so it fails instead of using a default.
     */
    private val guid: String
        get() = arguments?.getString(ARG_GUID) ?: throw IllegalStateException("ArticlePageFragment needs a guid, see create")

    private var manager: ArticlePageManager? = null
    private var subcategory: Subcategory? = null
    /**
     * Starts empty, so an open signal that arrives before any content still has a list to copy.
     */
    private var articles: List<Article> = emptyList()
    private var article: Article? = null

    private var webView: WebView? = null
    private var adapter: ArticleAdapter? = null
    private var adRequest: Subscription? = null

    /** The font size index the shown content was built with; -1 before any content. */
    private var shownFontSizeIndex = -1
    /** Set once the paywall and the view count have seen this visit of the page. */
    private var activated = false

    private var videoView: View? = null
    private var videoCallback: WebChromeClient.CustomViewCallback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is not an ArticlePageManager never gives the page content, and registering
        // is skipped.
        manager = context as? ArticlePageManager
        // Registering may hand over content at once; it is kept until the web view exists.
        manager?.registerArticlePage(this)
    }

    override fun onDetach() {
        // Unregisters before the reference is dropped; the other order would leave this page
        // registered with the host.
        manager?.unregisterArticlePage(this)
        manager = null
        super.onDetach()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // The layout's root must be a RecyclerView, or this cast throws.
        val list = inflater.inflate(R.layout.fragment_article_page, container, false) as RecyclerView
        val web = WebView(context).apply {
            // With a wrap_content height the web view takes its content's height, so the list
            // scrolls it together with the topper and the ad.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : ExtensibleWebClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                    // The article row is shown when the page finishes loading or on the ready
                    // signal, whichever comes first.
                    adapter?.showArticle()
                }
            }.apply {
                addExtension(MLNSignalExtension(this@ArticlePageFragment))
                addExtension(FacebookAuthExtension(this@ArticlePageFragment))
            }
            webChromeClient = ArticlePageChromeClient(context, this@ArticlePageFragment)
        }
        // Until this is set, loadContent returns early and any content handed over in onAttach
        // waits.
        webView = web
        adapter = ArticleAdapter(web, FrameLayout(context)).also {
            // Stable ids are declared before the adapter is attached to the list.
            it.setHasStableIds(true)
            list.layoutManager = LinearLayoutManager(context)
            list.adapter = it
        }
        return list
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is the first point where content handed over in onAttach can be loaded.
        loadContent()
    }

    override fun onResume() {
        super.onResume()
        // The footer ad follows the fragment's resume and pause; it is null until an ad arrives.
        adapter?.footerAd?.onResume()
    }

    override fun onPause() {
        adapter?.footerAd?.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Cancels a pending ad so it cannot land after the view is gone. Clearing the request lets
        // the next view ask again.
        adRequest?.unsubscribe()
        adRequest = null
        adapter?.footerAd?.onDestroy()
        adapter = null
        webView?.destroy()
        webView = null
        videoView = null
        videoCallback = null
        // Reset so that no font size counts as already shown until a new view has built its
        // content.
        shownFontSizeIndex = -1
        super.onDestroyView()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (!isVisibleToUser) {
            // Leaving view ends the visit, so the next visit is paywalled and counted again.
            activated = false
        }
        // Called on both changes; becoming visible activates the page if its article is there.
        activateIfInView()
    }

    override fun setContent(subcategory: Subcategory, articles: List<Article>) {
        this.subcategory = subcategory
        this.articles = articles
        // The article is matched by guid on every update. If it is missing, article becomes null,
        // and loading and activation then return early.
        article = articles.firstOrNull { it.guid == guid }
        if (article == null) {
            Timber.w("Article %s is no longer in %s", guid, subcategory.name)
        }
        loadContent()
        activateIfInView()
    }

    override fun setFontSizeIndex(fontSizeIndex: Int) {
        // The template reads the saved size, which the activity saves before passing it on.
        if (fontSizeIndex != shownFontSizeIndex) {
            loadContent()
        }
    }

    override fun reloadContent() {
        loadContent()
    }

    /**
     * Only the page in view uses the back press: to leave a full screen video, or to go back inside
     * its web view (e.g. after a sign-in page).
     */
    override fun shouldOverrideBackPressed(): Boolean {
        // A full screen video is closed by back before visibility is checked.
        if (videoView != null) {
            onHideCustomView()
            return true
        }
        val web = webView
        if (userVisibleHint && web != null && web.canGoBack()) {
            web.goBack()
            return true
        }
        return false
    }

    private fun loadContent() {
        val web = webView ?: return
        val subcategory = subcategory ?: return
        val article = article ?: return
        val context = web.context
        val template = MobileLocalNews.getArticleTemplate()
        // Records the size the template will read, so setFontSizeIndex can tell whether a rebuild
        // is needed.
        shownFontSizeIndex = Persistence.getArticleFontSizeIndex(MobileLocalNews.getSharedPreferences(context))
        web.loadDataWithBaseURL(template.getTemplateBaseUrlForSubcategory(subcategory),
                template.getDisplayableContent(subcategory, article, context),
                "text/html", "utf-8", null)
        // Runs on every load, but only the first load of a view sends a request.
        requestFooterAd(context, subcategory, article)
    }

    /**
     * The article's rectangle ad, asked for once per view of the page; no ad leaves the row out.
     */
    private fun requestFooterAd(context: Context, subcategory: Subcategory, article: Article) {
        // The request stays set after a success or an error, so a missing ad is not asked for
        // again until the view is rebuilt.
        if (adRequest != null) {
            return
        }
        val targeting = AdTargeting.fromSubcategory(subcategory, MobileLocalNews.getDetectedLocation())
                .copy(contentUrl = article.link)
        adRequest = MobileLocalNews.getAdModule().manager
                .createRectangleMediator(ContextId.ARTICLE, targeting)
                .request(context)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ ad -> adapter?.footerAd = ad }, { Timber.w(it, "No article ad for %s", guid) })
    }

    /**
     * Once per visit, when the page is in view and has its article: the paywall is asked for the
     * article, which may show the prompt over it, and the view is counted.
     */
    private fun activateIfInView() {
        // Without an article, activated stays false, so a later setContent can still activate the
        // page.
        val article = article ?: return
        // The host is there from onAttach on, where registering may already hand over content.
        if (activated || !userVisibleHint || activity == null) {
            return
        }
        // Set before the host calls, and set even when the host implements neither interface.
        activated = true
        (activity as? PaywallChecker)?.checkPaywall(article.guid)
        (activity as? ArticleViewBaseActivity)?.fireArticleMetric(article)
    }

    override fun onOpenSignal(signal: OpenSignal) {
        val context = context ?: return
        // The receiver gets a fixed copy of the list. When getIntent yields no intent, nothing is
        // launched.
        signal.getIntent(context, subcategory, article, ImmutableList.copyOf(articles)).orNull()?.let {
            signal.handleIntent(context, it)
        }
    }

    override fun onNavigationSignal(signal: NavigationSignal) {
        // A page without a context drops the signal.
        context?.let { it.startActivity(signal.getIntent(it)) }
    }

    override fun onAppEventSignal(signal: AppEventSignal) {
    }

    override fun onReadySignal() {
        adapter?.showArticle()
    }

    /**
     * A page's full screen video covers the whole window until it is closed.
     */
    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        // With no window to cover, the video is refused by telling the callback at once that it is
        // hidden.
        val decor = activity?.window?.decorView as? ViewGroup ?: return callback.onCustomViewHidden()
        // Closes any earlier video first, so only one covers the window.
        onHideCustomView()
        decor.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        videoView = view
        videoCallback = callback
    }

    override fun onHideCustomView() {
        // The view is taken off the window before the web view is told it is hidden.
        videoView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        videoCallback?.onCustomViewHidden()
        videoView = null
        videoCallback = null
    }

    companion object {
        private const val ARG_GUID = "ArticlePageFragment.GUID"

        @JvmStatic
        fun create(guid: String): Fragment = ArticlePageFragment().apply {
            arguments = Bundle().apply { putString(ARG_GUID, guid) }
        }
    }
}
