package com.obdaro.android.mln.categoryviewer.webfragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebChromeClient;

import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnUri;

/**
 * A {@link SubcategoryBaseWebViewFragment} subclass to load in a url.
 */
public class WebViewFragment extends SubcategoryBaseWebViewFragment {
    private static final String URL_KEY = "url";

    /**
     * Creates a new {@code WebViewFragment} instance to load the given url.
     *
     * @param data the subcategory information for this page
     * @param url  the url to load
     * @return the fragment to load the given page with
     */
    public static WebViewFragment newInstance(MlnUri data, String url) {
        WebViewFragment fragment = new WebViewFragment();
        // The URL goes into the same Bundle as the subcategory arguments, so it survives when the
        // fragment is recreated.
        Bundle args = SubcategoryBaseFragment.createArguments(data);
        args.putString(URL_KEY, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getTargetUrl() {
        // Depends on newInstance having set the arguments; a fragment made without them would
        // throw here.
        return getArguments().getString(URL_KEY);
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.WEB_VIEW;
    }

    /**
     * A host activity that implements Host supplies its own chrome client. Otherwise the base
     * class default is used.
     */
    @Override
    protected WebChromeClient getWebChromeClient(Context context) {
        FragmentActivity activity = getActivity();
        WebChromeClient chromeClient = null;
        // instanceof is already false for null, so the null check adds nothing.
        if (activity != null && activity instanceof Host) {
            chromeClient = ((Host) activity).getChromeClient();
        } else {
            chromeClient = super.getWebChromeClient(context);
        }
        return chromeClient;
    }

    /**
     * A host activity for the fragment
     */
    public interface Host {
        /**
         * @return the chrome client to use when viewing the webpage
         */
        DefaultChromeClient getChromeClient();
    }
}
