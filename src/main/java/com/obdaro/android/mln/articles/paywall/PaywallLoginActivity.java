/*
 * Hosts the paywall login. onCreate picks a basic or token login fragment from the paywall's
 * authentication service type and records a PROMPTED event. The fragments call back through the
 * Host methods to get the typed service and to report the outcome. An authorized user records
 * SUCCESS and finishes. An unauthorized user sees an error dialog. Any other outcome records
 * FAILURE, then shows a service error in test mode or finishes otherwise. isRunning follows
 * onResume/onPause so dialogs appear only while the activity is in the foreground.
 */
package com.obdaro.android.mln.articles.paywall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.WindowManager;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.CrossSubscribableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.paywall.config.LoginResources;
import com.obdaro.android.mln.articles.paywall.config.PaywallResources;
import com.obdaro.android.mln.articles.paywall.logins.BasicAuthLoginFragment;
import com.obdaro.android.mln.articles.paywall.logins.TokenAuthLoginFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.generic.PaywallEvent;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.FailSafePaywall;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.auth.BasicAuthenticationService;
import com.obdaro.paywall.auth.TokenAuthenticationService;
import com.google.common.base.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import timber.log.Timber;

public class PaywallLoginActivity extends CrossSubscribableActivity implements BasicAuthLoginFragment.Host, TokenAuthLoginFragment.Host {

    private Paywall paywall;
    @Nullable
    private LoginResources loginResources = null;
    private Boolean isRunning = false;

    public static Intent newIntent(Context context) {
        return new Intent(context, PaywallLoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup is skipped when the activity is already finishing or isExpiring reports true.
        if (isFinishing() || isExpiring()) {
            return;
        }
        
        setContentView(R.layout.activity_paywall_login);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("CNR");
            // The bar starts hidden; login fragments can show it through setActionBarVisible.
            actionBar.hide();
        }

        paywall = MLNSession.getExistingInstance(this).getPaywall();

        if (paywall == null) {
            throw new IllegalStateException("Unable to run PaywallLoginActivity without a paywall to log into");
        }

        Optional<PaywallResources> paywallTextConfigResources = MobileLocalNews.getSettingRetriever().getSettingForKey("PAYWALL_TEXT_CONFIG_OBJECT", OkUtil.mapJsonFromString(PaywallResources.class));
        // loginResources stays null without the config, and the error dialog then falls back to
        // string resources.
        if (paywallTextConfigResources.isPresent()) {
            loginResources = paywallTextConfigResources.get().getLoginResources();
        }

        AuthenticationService.ProcessType authenticationServiceType = paywall.getAuthenticationService().getType();
        Fragment loginFragment;
        switch (authenticationServiceType) {
            case BASIC:
                // Only the basic login gets the short-mode flag, which is computed from the
                // display height.
                loginFragment = BasicAuthLoginFragment.newInstance(isInShortMode());
                break;
            case TOKEN:
                loginFragment = TokenAuthLoginFragment.newInstance();
                break;
            // Any type other than BASIC or TOKEN throws.
            default:
                throw new IllegalStateException("Unable to support authentication service of type 2130969130");
        }

        // This runs on every creation without checking savedInstanceState, so each creation
        // replaces the fragment and records PROMPTED again.
        getSupportFragmentManager().beginTransaction().replace(R.id.paywall_root_view, loginFragment).commit();
        sendPaywallLoginEvent(PaywallEvent.Status.PROMPTED);
    }

    private void sendPaywallLoginEvent(PaywallEvent.Status status) {
        // Events carry the app clock's timestamp and are recorded on the existing session.
        final PaywallEvent paywallEvent = new PaywallEvent(MobileLocalNews.getClock().timestamp(), status);
        MLNSession.getExistingInstance(this).recordEvent(paywallEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read by the dialog helpers; while paused they show nothing.
        isRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
    }

    @Override
    public void setActionBarVisible(boolean visible) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    @NotNull
    @Override
    public BasicAuthenticationService getBasicAuthService() {
        // The cast throws ClassCastException for a non-basic service. onCreate creates the basic
        // login fragment only for the BASIC type.
        return (BasicAuthenticationService) paywall.getAuthenticationService();
    }

    @NotNull
    @Override
    public TokenAuthenticationService getTokenAuthService() {
        // The same holds for the token service, which is created only for the TOKEN type.
        return (TokenAuthenticationService) paywall.getAuthenticationService();
    }

    @Override
    public void onPaywallAuthorization(@NotNull PaywallAuthorization authorization) {
        authorization.getStatus();

        switch (authorization.getStatus()) {
            case AUTHORIZED:
                Timber.i("User successfully authenticated and was authorized to paywall content");
                sendPaywallLoginEvent(PaywallEvent.Status.SUCCESS);
                // Finishing returns to PaywallFragment, whose onResume rechecks authorization.
                finish();
                break;
            case UNAUTHORIZED:
                Timber.i("User is not authorized to paywall content");
                // No event is recorded for this outcome. The dialog's OK button finishes the
                // activity.
                displayAuthorizationError();
                break;
            default:
                Timber.w("Authorization returned error %s", authorization.getMessage());
                sendPaywallLoginEvent(PaywallEvent.Status.FAILURE);
                // Test builds show the service message. Other builds trigger fail-through mode
                // when the paywall is a FailSafePaywall and then close.
                if (BuildConfig.TEST_MODE) {
                    displayServiceError(authorization.getMessage());
                } else {
                    if (paywall instanceof FailSafePaywall) {
                        ((FailSafePaywall) paywall).triggerFailThroughMode();
                    }
                    finish();
                }
        }
    }

    @Override
    public void onPaywallError(@NotNull Throwable throwable) {
        Timber.w(throwable, "Error while attempting to authorize user");
        sendPaywallLoginEvent(PaywallEvent.Status.FAILURE);
        // Unlike the authorization-error path, no fail-through mode is triggered here before
        // finishing.
        if (BuildConfig.TEST_MODE) {
            displayServiceError(throwable.getMessage());
        } else {
            finish();
        }
    }

    private boolean isInShortMode() {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        // Both sides are in pixels. For example, a 1280 px display height against a 1400 px
        // dimension gives short mode.
        return point.y < getResources().getDimension(R.dimen.paywall_login_min_screen_height);
    }

    private void displayAuthorizationError() {
        // When paused, no dialog is shown and the activity stays open.
        if(isRunning) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            String paywallLoginDialogTitle;
            String paywallLoginDialogMessage;
            if (loginResources != null) {
                paywallLoginDialogTitle = loginResources.getErrorTitle();
                paywallLoginDialogMessage = loginResources.getErrorDescription();
            } else {
                paywallLoginDialogTitle = getResources().getString(R.string.paywall_login_dialog_title);
                paywallLoginDialogMessage = getString(R.string.paywall_login_fail);
            }
            dialogBuilder.setMessage(paywallLoginDialogMessage)
                    .setTitle(paywallLoginDialogTitle)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            dialogBuilder.show();
        }
    }

    private void displayServiceError(@Nullable String message) {
        if(isRunning) {
            String errorMessage = getString(R.string.paywall_error_text);
            if (message != null) {
                // The result reads "<error text> <auth message with the service message>"; with a
                // null message only the first part shows.
                errorMessage += " " + getString(R.string.paywall_error_auth_message, message);
            }
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.paywall_error_title)
                    .setCancelable(false)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();
            dialog.show();
        }
    }
}
