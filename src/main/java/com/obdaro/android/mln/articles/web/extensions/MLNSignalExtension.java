/*
 * Turns special URLs loaded in a WebView into signals for a receiver. Each URL is parsed into a
 * PreSignal, and for recognised signals the action path picks the open, navigation or event
 * handler. That handler builds the specific signal and passes it to the receiver. The receiver is
 * held weakly, so once it is gone every URL returns CONTINUE and nothing is dispatched.
 */
package com.obdaro.android.mln.articles.web.extensions;

import android.support.annotation.NonNull;
import android.webkit.WebView;

import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.PageReadySignal;
import com.obdaro.android.mln.web.signals.PreSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class MLNSignalExtension implements WebViewExtension {
    public static final String OPEN_PATH = "/open";
    public static final String NAVIGATION_PATH = "/nav";
    public static final String EVENT_PATH = "/event";

    private WeakReference<SignalReceiver> wReceiver = new WeakReference<>(null);

    public MLNSignalExtension(SignalReceiver receiver) {
        this.wReceiver = new WeakReference<>(receiver);
    }

    @NonNull
    @Override
    public ProcessingStatus processUrlLoad(WebView view, String url) {
            // The default is CONTINUE, so non-signal URLs, signals without an action and unknown
            // actions fall through to other handling.
            ProcessingStatus res = ProcessingStatus.CONTINUE;
        final SignalReceiver receiver = wReceiver.get();
        if (null != receiver) {
            final PreSignal preSignal = PreSignal.create(url);
            if(preSignal.isMLNSignal()) {
                final Optional<String> optionalAction = preSignal.getAction();
                if (optionalAction.isPresent()) {
                    String action = optionalAction.get();
                    Timber.d("Action for signal is %s (url=%s)", action, url);
                    // Open and event actions must match exactly, while navigation only needs the
                    // "/nav" prefix, so an action such as "/nav/x" still counts as navigation. A
                    // matched action is reported as HANDLED even if the specific signal later
                    // fails to parse.
                    if (OPEN_PATH.equals(action)) {
                        res = ProcessingStatus.HANDLED;
                        sendOpenSignal(preSignal, receiver);
                    } else if (action.startsWith(NAVIGATION_PATH)) {
                        res = ProcessingStatus.HANDLED;
                        sendNavigationSignal(preSignal, receiver);
                    } else if (EVENT_PATH.equals(action)) {
                        res = ProcessingStatus.HANDLED;
                        sendEventSignal(preSignal, receiver);
                    } else {
                        Timber.d("Unknown mln signal: %s", preSignal.getAction());
                    }
                } else {
                    Timber.d("Unknown signal without action");
                }
            }
        }
        return res;
    }

    /**
     * Tries an app event first and, only if that cannot be built from the PreSignal, a page-ready
     * signal; if neither parses, the receiver is not called.
     */
    public void sendEventSignal(PreSignal preSignal, SignalReceiver receiver) {
        final Optional<AppEventSignal> optionalEventSignal = AppEventSignal.create(preSignal);
        if (optionalEventSignal.isPresent()) {
            AppEventSignal eventSignal = optionalEventSignal.get();
            receiver.onAppEventSignal(eventSignal);
        } else {
            final Optional<PageReadySignal> optionalPageReadySignal = PageReadySignal.create(preSignal);
            if(optionalPageReadySignal.isPresent()){
                receiver.onReadySignal();
            }
        }
    }

    /**
     * If the PreSignal yields no NavigationSignal, the receiver is not called.
     */
    public void sendNavigationSignal(PreSignal preSignal, SignalReceiver receiver) {
        final Optional<NavigationSignal> optionalNavigationSignal = NavigationSignal.create(preSignal);
        if (optionalNavigationSignal.isPresent()) {
            NavigationSignal navigationSignal = optionalNavigationSignal.get();
            receiver.onNavigationSignal(navigationSignal);
        }
    }

    /**
     * Same pattern for open signals: the receiver is called only when an OpenSignal can be built.
     */
    public void sendOpenSignal(PreSignal preSignal, SignalReceiver receiver) {
        final Optional<OpenSignal> optionalOpenSignal = OpenSignal.create(preSignal);
        if (optionalOpenSignal.isPresent()) {
            OpenSignal openSignal = optionalOpenSignal.get();
            receiver.onOpenSignal(openSignal);
        }
    }

}
