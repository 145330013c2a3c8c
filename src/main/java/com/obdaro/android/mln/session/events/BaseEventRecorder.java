/*
 * Implements every EventRecorder callback with an empty body, so a subclass overrides only the
 * calls it reports and inherits silence for the rest. Nothing here holds state, so calling these
 * methods in any order has no effect.
 */
package com.obdaro.android.mln.session.events;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.EventRecorder;
import com.obdaro.android.mln.session.ReadableSessionInfo;

/**
 * A recorder that ignores everything; recorders override what they report.
 */
public class BaseEventRecorder implements EventRecorder {

    @Override
    public void startSession(Context context, String platformFramework, String frameworkVersion, ReadableSessionInfo sessionInfo) {
    }

    @Override
    public void attach(Context context, String platformFramework, String frameworkVersion) {
    }

    @Override
    public void endSession(Context context, ReadableSessionInfo sessionInfo) {
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Events of every type arrive here and are dropped unless a subclass overrides this.
     */
    @Override
    public void onEvent(Event event) {
    }
}
