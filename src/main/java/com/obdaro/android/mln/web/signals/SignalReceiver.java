package com.obdaro.android.mln.web.signals;

/**
 * Takes the signals that {@link com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension}
 * reads from a page's URLs.
 */
public interface SignalReceiver {

    void onAppEventSignal(AppEventSignal signal);

    /**
     * Carries no data, since a ready signal has nothing but its type.
     */
    void onReadySignal();

    void onNavigationSignal(NavigationSignal signal);

    void onOpenSignal(OpenSignal signal);
}
