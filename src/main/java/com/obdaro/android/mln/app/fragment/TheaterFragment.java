package com.obdaro.android.mln.app.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.obdaro.android.mln.web.browser.WebBrowserChromeClient;

/**
 * The "theater" of a screen's web pages: a page's fullscreen video is shown on this fragment's
 * stage, over the whole screen, until the page or the user ends it. The hosting activity, when it
 * is a {@link Listener}, shows and hides the stage.
 */
public class TheaterFragment extends Fragment implements WebBrowserChromeClient.WebViewVideoSupportCallback {

    public interface Listener {
        void onShowStateChanged(boolean shouldShow);
    }

    private final DefaultChromeClient chromeClient = new DefaultChromeClient(this);
    private FrameLayout stage;
    @Nullable
    private View customView;
    @Nullable
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * The chrome client for web pages whose videos play in this theater.
     */
    public DefaultChromeClient getChromeClient() {
        return chromeClient;
    }

    public boolean getShowIsRunning() {
        return customView != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        stage = new FrameLayout(inflater.getContext());
        stage.setBackgroundColor(Color.BLACK);
        // Hidden until a show starts.
        stage.setVisibility(View.GONE);
        return stage;
    }

    @Override
    public void onDestroyView() {
        onHideCustomView();
        stage = null;
        super.onDestroyView();
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // One show at a time; a second request is turned down.
        if (customView != null || stage == null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        stage.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        notifyListener(true);
    }

    /**
     * Ends the running show, if any, and tells the page so. The page's own hide request after that
     * finds nothing running.
     */
    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        if (stage != null) {
            stage.removeView(customView);
        }
        final WebChromeClient.CustomViewCallback callback = customViewCallback;
        customView = null;
        customViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        notifyListener(false);
    }

    private void notifyListener(boolean showing) {
        if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).onShowStateChanged(showing);
        }
    }
}
