/*
 * Forwards the application's activity lifecycle callbacks to the session from
 * MLNSession.getExistingInstance, looking it up again on each call so the session current at that
 * moment receives it. Registration happens in the constructor. Creating a second instance without
 * calling removeCallbacks on the first would deliver every call twice.
 */
package com.obdaro.android.mln.session;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.obdaro.android.mln.application.MobileLocalNews;

/**
 * Passes every activity lifecycle call of the app to the current session. It registers itself
 * when made.
 */
public class MLNSessionLifecycleListener implements Application.ActivityLifecycleCallbacks {

    public MLNSessionLifecycleListener(MobileLocalNews application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void removeCallbacks(MobileLocalNews application) {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        MLNSession.getExistingInstance(activity).recordActivityCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        MLNSession.getExistingInstance(activity).recordActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        MLNSession.getExistingInstance(activity).recordActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        MLNSession.getExistingInstance(activity).recordActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        MLNSession.getExistingInstance(activity).recordActivityStopped(activity);
    }

    /**
     * Saving instance state is not forwarded to the session.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        MLNSession.getExistingInstance(activity).recordActivityDestroyed(activity);
    }
}
