package com.obdaro.android.mln.application;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obdaro.android.mln.app.onboarding.OnboardingActivity;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;

import timber.log.Timber;

/**
 * Describes an activity which launches the loading activity when needed
 */
public abstract class MLNBaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // if the mobile local news singleton is not initialized, we just launch the loader instead
        // and start over again
        if (!MobileLocalNews.isLoadingComplete()) {
            Timber.i("%s found Application is not loaded and requested LoadingActivity", getClass().getSimpleName());
            // Dropping saved state keeps the super call from restoring fragments that rely on
            // content that is not loaded yet.
            savedInstanceState = null;
            startActivity(AppLoadingActivity.newIntent(this, getIntent()));
            finish();
        }else if(!(this instanceof OnboardingActivity)){
            Intent intent = OnboardingActivity.newIntent(this);
            // newIntent may return null, which here means no onboarding screen is to be shown.
            if(intent!=null) {
                startActivity(intent);
            }
        }
        // Called on every path, even after finish(), because an Activity must call super.onCreate.
        super.onCreate(savedInstanceState);
    }

}
