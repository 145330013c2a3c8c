package com.obdaro.android.mln.session;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.events.Event;

/**
 * Receives a session's start, attach and end, the app's activity lifecycle and its events, and
 * reports them to one analytics destination.
 */
public interface EventRecorder {

    /**
     * Starts a new session at the destination; sessionInfo gives its id, start and place.
     */
    void startSession(Context context, String platformFramework, String frameworkVersion, ReadableSessionInfo sessionInfo);

    /**
     * Joins a session that was started earlier, without starting a new one.
     */
    void attach(Context context, String platformFramework, String frameworkVersion);

    /**
     * Receives the same kind of session info as startSession, now describing the end.
     */
    void endSession(Context context, ReadableSessionInfo sessionInfo);

    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);

    /**
     * Every recorded event comes here; BaseEventRecorder ignores them all.
     */
    void onEvent(Event event);
}
