/*
 * Connects the comScore SDK when both a client id and a publisher secret are non-empty, then
 * reports foreground entry and exit on activity resume and pause. startSession repeats attach, so
 * configuration runs again at each session start. isConfigured keeps the foreground calls from
 * reaching the SDK until one attach has succeeded.
 */
package com.obdaro.android.mln.session.comscore;

import android.app.Activity;
import android.content.Context;

import com.comscore.analytics.comScore;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.google.common.base.Strings;

import timber.log.Timber;

public class ComscoreEventRecorder extends BaseEventRecorder {
    private String mClientId;
    private String mPublisherSecret;

    public ComscoreEventRecorder(String clientId, String publisherSecret) {
        this.mClientId = clientId;
        this.mPublisherSecret = publisherSecret;
    }

    @Override
    public void attach(Context context, String platformFramework, String frameworkVersion) {
        // Saved before configuring the SDK and put back afterward, so a default uncaught-exception
        // handler set during configuration is replaced by the one that was there before. If none
        // was set beforehand, nothing is restored.
        final Thread.UncaughtExceptionHandler exceptionHandler
                = Thread.getDefaultUncaughtExceptionHandler();
        Context appContext = context.getApplicationContext();
        boolean allGood = !Strings.isNullOrEmpty(mClientId)
                && !Strings.isNullOrEmpty(mPublisherSecret);
        if (allGood) {
            comScore.setAppContext(appContext);
            comScore.setAppName(platformFramework);
            comScore.setCustomerC2(mClientId);
            comScore.setPublisherSecret(mPublisherSecret);
            Timber.d("comScore configured and attached");
            isConfigured = true;
        } else {
            // Logs the client id but only whether the secret is present, never its value.
            Timber.d("Could not start comscore because part of config is invalid. ClientId:%s PubSecret:%s", mClientId,
                    Strings.isNullOrEmpty(mPublisherSecret) ? "missing" : "set");
        }
        if (exceptionHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        }
    }

    /**
     * Set to true once a configuration succeeds; no shown path sets it back to false.
     */
    boolean isConfigured=false;

    @Override
    public void startSession(Context applicationContext, String platformFramework, String frameworkVersion, ReadableSessionInfo sessionInfo) {
        attach(applicationContext, platformFramework, frameworkVersion);
        Timber.d("comScore notified of app start");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        if(isConfigured) {
            comScore.onExitForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        if(isConfigured) {
            comScore.onEnterForeground();
        }
    }
}
