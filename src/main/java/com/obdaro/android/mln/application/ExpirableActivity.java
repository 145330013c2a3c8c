package com.obdaro.android.mln.application;

import android.content.Intent;
import android.os.Bundle;

import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;

import timber.log.Timber;

/**
 * Describes an activity that expires it's content when requested and
 * launches the initial app loading activity
 */
public abstract class ExpirableActivity extends MLNBaseActivity {
    /**
     * Used as the source tag of the internal event recorded in onPause.
     */
    private static final String TAG = ExpirableActivity.class.getSimpleName();
    private boolean isExpired = false;
    private boolean expirationChecked = false;

    /**
     * Runs the session check at most once until onPause resets the flag, so onCreate, onStart and
     * onResume in one visit do not launch the loader two or three times.
     */
    private void checkExpiration(String cause) {
        if (!expirationChecked) {
            expirationChecked = true;
            // set expired if the app session expires
            // check for enabled test mode expire immediately
            long timeOut = AdvancedSettingsFragment.shouldOverrideSessionTimeout(this) ? 5000 : 600000;
            if (MLNSession.getExistingInstance(this).isExpired(timeOut)) {
                expireActivityForSession(cause);
            }
        }
    }

    /**
     * Marks this activity as expired and starts the loader for a result with LOADER_REQUEST_CODE,
     * which onActivityResult and onDestroy match.
     */
    private void expireActivityForSession(String cause) {
        Timber.d("Found expired session in: %s of Activity %s", cause, this);
        isExpired = true;
        startActivityForResult(AppLoadingActivity.newIntent(this), LOADER_REQUEST_CODE);
    }

    /**
     * The request code of the loader that expireActivityForSession starts.
     */
    private static final int LOADER_REQUEST_CODE = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the loader returns, this activity always finishes and hands off to a new
        // intent, so an expired screen is never shown again.
        if (requestCode == LOADER_REQUEST_CODE) {
            Intent resultIntent;
            if (resultCode == RESULT_OK) {
                Timber.d("onActivityResult return with RESULT_OK");
                // Loading succeeded, so relaunch this same activity from its original intent on a
                // fresh session.
                resultIntent = getIntent();
            } else if(resultCode == AppLoadingActivity.RESULT_USER_EXIT) {
                // the user chose to exit while loading
                Timber.d("onActivityResult returned with RC_USER_EXIT, quitting app");
                resultIntent = RouterActivity.newQuitIntent(this);
            } else {
                Timber.d("onActivityResult return with an unknown return code, so re-attempting to load the app");
                // Any other code, including a cancel, starts the loader again and passes the
                // original intent along so it can resume here.
                resultIntent = AppLoadingActivity.newIntent(this, getIntent());
            }
            // start the activity
            // finish this activity which was launched with finished session or is back from internal pauses
            startActivity(resultIntent);
            finish();
        }
    }

    /**
     * @return true if the activity has already expired once
     */
    protected boolean isExpiring() {
        return this.isExpired;
    }

    /**
     * First method to take control, expire if session has marked it in any method below
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have finished this activity to launch the loader; checking
        // the session then would start a second loader.
        if (isFinishing()) {
            return;
        }
        checkExpiration("onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // finish the loading task, if it is going, because this activity is gone
        finishActivity(LOADER_REQUEST_CODE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkExpiration("onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkExpiration("onStart");
    }

    /**
     * another activity is starting and we stop
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!isExpired) {
            MLNSession existingSession = MLNSession.getExistingInstance(this);
            // pretend you are still active until expired
            existingSession.recordEvent(existingSession.getEventFactory()
                    .createInternalEvent(TAG, "pausing interactive activity"));
            // reset expired test so that another activity can expire this on start
            expirationChecked = false;
        }
    }
}
