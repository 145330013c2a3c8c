/*
 * Builds the settings screen. On first creation it places SettingsFragment in the activity's
 * content area and records a settings-view event with the session. The fragment reaches its
 * presenter and the system notification page through the Callbacks this activity implements. The
 * presenter is built on the first request and kept for the rest of the activity's life.
 */
package com.obdaro.android.mln.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.obdaro.android.mln.app.fragment.SettingsFragment;
import com.obdaro.android.mln.app.presenter.SettingsPresenter;
import com.obdaro.android.mln.application.ExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;

/**
 * The settings screen, reached from the home screen's menu: it hosts {@link SettingsFragment} and
 * gives it its presenter, which lives as long as this screen.
 */
public class SettingsActivity extends ExpirableActivity implements SettingsFragment.Callbacks {

    private SettingsPresenter presenter;

    public static Intent newIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may be finishing or expiring this screen; nothing is set up then.
        if (isFinishing() || isExpiring()) {
            return;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // This runs only on first creation: after a recreation the fragment manager restores the
        // fragment itself, and the view event isn't counted again.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SettingsFragment.newInstance(), SettingsFragment.TAG)
                    .commit();
            final MLNSession session = MLNSession.getExistingInstance(this);
            session.recordEvent(session.getEventFactory().createSettingScreenViewEvent());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public SettingsPresenter getSettingsPresenter() {
        // Built on the fragment's first request, so every later call on this activity instance
        // gets the same presenter.
        if (presenter == null) {
            presenter = new SettingsPresenter(MobileLocalNews.getSettingRetriever(), MobileLocalNews.getPushModule(),
                    MobileLocalNews.getWeatherModule(), MLNSession.getExistingInstance(this).inDebugMode());
        }
        return presenter;
    }

    @Override
    public void openNotificationSettings() {
        // Opens the system's notification page for this app's own package.
        startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
    }
}
