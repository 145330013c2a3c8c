/*
 * Hosts a JavaScript-enabled WebView inside a subcategory fragment. Its start URL comes from the
 * subclass's getTargetUrl, with location, postal-code, unit and session placeholders filled in.
 * onCreateView inflates the layout, lets onWebViewCreated configure settings, installs a
 * FirstPageFinishWebClient with a signal extension and a JS bridge, then loads the URL only while
 * the fragment is user-visible; setUserVisibleHint makes the load later once it is. Pages talk
 * back through signals handled here, where navigation and open signals launch activities, and
 * through the bridge, which switches the client's load mode. onPause runs stopWebView, and the
 * WebView is destroyed in onDestroy or when a new view replaces it.
 */
package com.obdaro.android.mln.categoryviewer.webfragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.web.FirstPageFinishWebClient;
import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.obdaro.android.tools.data.CacheUtils;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.obdaro.mlndata.network.ModifiableURL;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * The base url viewer fragment. This will display a {@link WebView} in its view and manage
 * the setup and lifecycle of the {@link WebView} alongside the fragment.
 * This class is meant to be extended to handle any special cases - internal/external links,
 * title changing, etc etc.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class SubcategoryBaseWebViewFragment extends SubcategoryBaseFragment
        implements FirstPageFinishWebClient.FirstPageCallback, SignalReceiver {

    private static final String DOAPP_INFO_KEY = "obdaro_info";
    private static final String DOAPP_INTERNAL_KEY = "obdaro_internal";

    /**
     * Set in each onCreateView from R.id.webView. convertToTargetUrl, onWebViewCreated and
     * onPageLoaded use it without a null check, so they rely on it having been set first.
     */
    private WebView mWebView = null;
    /**
     * The placeholder-filled URL, computed once per onCreateView; when getTargetUrl returns null
     * it stays null and triggerUrlLoad loads nothing.
     */
    private String mTargetUrl = null;
    private String mWeatherPostalCode;
    private String defaultPostalCode;
    /**
     * Recreated with each view so it refers to that view's web client; subclasses reach it through
     * getJavascriptInterface.
     */
    private InternalJSInterface mJsInterface = null;

    /**
     * Fills placeholders in the subclass URL using shared preferences and the current session id,
     * and gives image URLs a light gray background. It must run after mWebView is set, since it
     * touches the WebView for any input, null included.
     */
    @Nullable
    private String convertToTargetUrl(Context context, @Nullable String targetUrl) {
        if (targetUrl == null) {
            targetUrl = null;
        } else {
            String runId = MLNSession.getExistingInstance(context).getSessionId();
            targetUrl = getUrlWithReplacements(MobileLocalNews.getSharedPreferences(context), targetUrl, runId);
            // The match is case-sensitive and made on the filled URL: ".../a.png" matches, but
            // ".../a.PNG" and ".../a.png?x=1" do not.
            if (targetUrl.endsWith("gif") || targetUrl.endsWith("jpg") || targetUrl.endsWith("png")) {
                //Image urls get a light gray background
                mWebView.setBackgroundColor(0xFFE9E9E9);
            }
        }
        // Applies to every URL, not just images; onWebViewCreated has already hidden the on-screen
        // zoom buttons, so this leaves pinch zoom.
        mWebView.getSettings().setBuiltInZoomControls(true);
        return targetUrl;
    }

    protected InternalJSInterface getJavascriptInterface() {
        return mJsInterface;
    }

    /**
     * Subclasses return the raw URL, which may hold the placeholders that getUrlWithReplacements
     * fills; null means no page is loaded.
     */
    protected abstract String getTargetUrl();

    /**
     * Fills placeholders through ModifiableURL, using one of three location sources. With device
     * location on and a fix at 40.5, -81.2, _LATITUDE_ and _LONGITUDE_ become "40.5" and "-81.2"
     * and _POSTAL_CODE_ is left as is. Otherwise, with an override postal code set, only
     * _POSTAL_CODE_ is filled. With neither, latitude and longitude become "-999" and the postal
     * code becomes "_DEFAULT_POSTAL_CODE_".
     */
    private String getUrlWithReplacements(SharedPreferences preferences, @NonNull String targetUrl, @Nullable String runId) {
        ModifiableURL url = ModifiableURL.parse(targetUrl);
        // A URL that does not parse is returned as given, with no placeholders filled.
        if (url == null) {
            return targetUrl;
        }

        Location detectedLocation = MobileLocalNews.getDetectedLocation();
        // Without a detected location (no permission, no fix) device location can't apply.
        if (Persistence.shouldUseDeviceLocation(preferences) && detectedLocation != null) {
            url.replaceFirstMatchingValue("_LATITUDE_", Double.toString(detectedLocation.getLatitude()));
            url.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(detectedLocation.getLongitude()));
        } else {
            Optional<String> overridePostalCode = Persistence.getOverridePostalCode(preferences);
            if (overridePostalCode.isPresent()) {
                url.replaceFirstMatchingValue("_POSTAL_CODE_", overridePostalCode.get());
            } else {
                url.replaceFirstMatchingValue("_LATITUDE_", "-999");
                url.replaceFirstMatchingValue("_LONGITUDE_", "-999");
                url.replaceFirstMatchingValue("_POSTAL_CODE_", "_DEFAULT_POSTAL_CODE_");
            }
        }

        // Imperial temperature units give "us"; any other unit gives "metric".
        url.replaceFirstMatchingValue("units", MobileLocalNews.getWeatherModule().getState().getTemperatureUnit().equals(WeatherService.Units.IMPERIAL) ? "us" : "metric");


        // Without a session id, _RUN_ID_ stays in the URL.
        if (runId != null) {
            url.replaceFirstMatchingValue("_RUN_ID_", runId);
        }

        return url.toString();
    }

    /**
     * Subclasses may override this; a null return leaves the WebView's chrome client unset,
     * because onCreateView skips null.
     */
    protected WebChromeClient getWebChromeClient(Context context) {
        return new DefaultChromeClient(null);
    }

    protected FirstPageFinishWebClient getWebViewClient(FirstPageFinishWebClient.FirstPageCallback callback) {
        return new FirstPageFinishWebClient(this);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopWebView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Calls the WebView's onPause and onResume through reflection, with pauseTimers and
     * resumeTimers between them, so timers end up running again. Any exception along the way is
     * dropped, and the remaining calls are skipped.
     */
    private void stopWebView() {
        if (mWebView != null) {
            Timber.d("Calling onPause on internal webview: " + this);
            try {
                WebView.class.getMethod("onPause").invoke(mWebView);
                mWebView.pauseTimers();
                mWebView.resumeTimers();
                WebView.class.getMethod("onResume").invoke(mWebView);
            } catch (Exception e) {
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    @CallSuper
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;

        // Without a container no view is inflated and null is returned, leaving mWebView and
        // mTargetUrl as they were.
        if (container == null) {
            return rootView;
        }
        rootView = inflater.inflate(getLayoutResource(), container, false);
        // A view made again for the same fragment releases the WebView of the one before.
        if (mWebView != null) {
            mWebView.destroy();
        }
        mWebView = rootView.findViewById(R.id.webView);
        Context context = container.getContext();

        // Settings are applied before the client and URL, so a subclass can change them before
        // anything loads.
        onWebViewCreated(mWebView);

        FirstPageFinishWebClient client = getWebViewClient(this);
        client.addExtension(new MLNSignalExtension(this));
        mJsInterface = new InternalJSInterface(client);
        // Pages see this object under the name "obdaro_internal" and can switch the client's load
        // mode through it.
        mWebView.addJavascriptInterface(mJsInterface, DOAPP_INTERNAL_KEY);
        mWebView.setWebViewClient(client);
        WebChromeClient chromeClient = getWebChromeClient(getActivity());
        if (chromeClient != null) {
            mWebView.setWebChromeClient(chromeClient);
        }

        // Uses the container's context for preferences and the session.
        mTargetUrl = convertToTargetUrl(context, getTargetUrl());

        Timber.d("Using URL: %s", mTargetUrl);

        // A fragment created while not user-visible leaves the load to setUserVisibleHint.
        if (getUserVisibleHint()) {
            triggerUrlLoad();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the last WebView; the field still holds the destroyed reference afterwards.
        if (mWebView != null) {
            mWebView.destroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mWebView != null) {
            // Landscape turns zoom support off; portrait and an undefined orientation turn it on.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mWebView.getSettings().setSupportZoom(false);
            } else {
                mWebView.getSettings().setSupportZoom(true);
            }
        }
    }

    @Override
    public void onPageLoaded(WebView view, String url) {
        // Reveals the WebView once a page finishes if it was GONE; INVISIBLE is left alone.
        if (mWebView.getVisibility() == View.GONE) {
            mWebView.setVisibility(View.VISIBLE);
        }

        // Records a page-view event for the loaded url in the existing session.
        MLNSession session = MLNSession.getExistingInstance(view.getContext());
        session.recordEvent(session.getEventFactory().createWebPageViewedEvent(url));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("FAKE_KEY", "FAKE_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Default WebView setup, called from onCreateView before the client and URL are set. It works
     * on mWebView, which is the same view as the argument there.
     */
    protected void onWebViewCreated(WebView webView) {
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE fetches every resource from the network rather than the cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        // The WebView application cache (setAppCacheEnabled/setAppCachePath, with the path
        // CacheUtils.getInternalCacheDir(context, "webview")) is gone from API 33 on.
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.requestFocus(View.FOCUS_DOWN);
        // Keeps keyboard focus on the WebView on touch down and up so page inputs can take text;
        // returning false lets the WebView handle the touch as usual.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    @Override
    @CallSuper
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView; mWebView is then null and onCreateView makes
        // the load instead.
        if (isVisibleToUser && mWebView != null) {
            triggerUrlLoad();
        }
    }

    private void triggerUrlLoad() {
        String url = mWebView.getUrl();
        // Loads only when the WebView's current URL differs from the target, so showing the
        // fragment again does not reload the same page. A null current URL, meaning nothing is
        // loaded yet, counts as different, and a page that has navigated elsewhere is taken back
        // to the target.
        if (mTargetUrl != null && !com.google.common.base.Objects.equal(url, mTargetUrl)) {
            mWebView.loadUrl(mTargetUrl);
        }
    }

    /**
     * A subclass layout must still contain a WebView with id webView.
     */
    protected int getLayoutResource() {
        return R.layout.web_view_fragment;
    }

    @Override
    public void onNavigationSignal(NavigationSignal signal) {
        Context context = getContext();
        // Signals that arrive after detach are ignored.
        if (context != null) {
            context.startActivity(signal.getIntent(context));
        }
    }

    @Override
    public void onAppEventSignal(AppEventSignal signal) {
    }

    @Override
    public void onOpenSignal(OpenSignal signal) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // A page has its subcategory but no article or article list; signals that need an
            // article give no intent.
            Subcategory subcategory = Iterables.getFirst(MlnUris.getSubcategory(MobileLocalNews.getContentRetriever(),
                    new MlnNavUri(getCategoryId(), getSubcategoryId())), null);
            Optional<Intent> intent = signal.getIntent(activity, subcategory, null, null);
            if (intent.isPresent()) {
                signal.handleIntent(activity, intent.get());
            }
        }
    }

    @Override
    public void onReadySignal() {
    }

    /**
     * Javascript interface with external methods to load url's in different ways.
     */
    public static class InternalJSInterface {
        /**
         * Held weakly so the page's bridge object does not keep the web client alive; once the
         * client is collected, each method does nothing.
         */
        private final WeakReference<FirstPageFinishWebClient> wClient;

        public InternalJSInterface(FirstPageFinishWebClient client) {
            wClient = new WeakReference<FirstPageFinishWebClient>(client);
        }

        @JavascriptInterface
        public void forceExternalLoad() {
            // Bridge methods are called on a WebView thread rather than the main thread; each one
            // only sets the load mode.
            FirstPageFinishWebClient client = wClient.get();
            if (client != null) {
                client.setLoadMode(FirstPageFinishWebClient.LOAD_FORCE_EXTERNAL);
            }
        }

        @JavascriptInterface
        public void forceInternalLoad() {
            FirstPageFinishWebClient client = wClient.get();
            if (client != null) {
                client.setLoadMode(FirstPageFinishWebClient.LOAD_FORCE_INTERNAL);
            }
        }

        @JavascriptInterface
        public void forceNormalLoad() {
            FirstPageFinishWebClient client = wClient.get();
            if (client != null) {
                client.setLoadMode(FirstPageFinishWebClient.LOAD_NORMAL);
            }
        }
    }
}
