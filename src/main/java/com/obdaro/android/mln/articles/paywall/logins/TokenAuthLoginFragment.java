/*
 * A fragment with one button. A tap asks the host's token authentication service for its signed-in
 * reader and reports to the host an authorization built from that answer. The host must be an
 * activity implementing Host.
 */
package com.obdaro.android.mln.articles.paywall.logins;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.auth.TokenAuthenticationService;
import com.obdaro.paywall.internal.PaywallAuthData;
import com.google.common.base.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Sign-in for a paywall whose service takes a token from its own sign-in page: the reader signs in
 * there, then continues here, and the service's signed-in reader decides the result.
 */
public class TokenAuthLoginFragment extends Fragment {

    public interface Host {
        @NotNull
        TokenAuthenticationService getTokenAuthService();

        void onPaywallAuthorization(@NotNull PaywallAuthorization authorization);
    }

    public static Fragment newInstance() {
        return new TokenAuthLoginFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_token_auth_login, container, false);
        view.findViewById(R.id.paywall_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportSignIn();
            }
        });
        return view;
    }

    private void reportSignIn() {
        // Checked on each tap. A detached fragment has a null activity and throws here too.
        if (!(getActivity() instanceof Host)) {
            throw new IllegalStateException("TokenAuthLoginFragment must be hosted by a " + Host.class.getCanonicalName());
        }
        final Host host = (Host) getActivity();
        // The service is only asked who is signed in; this fragment sends it nothing.
        final Optional<PaywallUser> user = host.getTokenAuthService().getAuthorizedUser();
        // A present user gives AUTHORIZED with "Signed in", and an absent one gives UNAUTHORIZED
        // with "Not signed in". The Optional goes into the result as it is, so an unauthorized
        // result carries no user.
        host.onPaywallAuthorization(PaywallAuthData.newBuilder()
                .status(user.isPresent() ? PaywallAuthorization.Status.AUTHORIZED : PaywallAuthorization.Status.UNAUTHORIZED)
                .message(user.isPresent() ? "Signed in" : "Not signed in")
                .userOptional(user)
                .build());
    }
}
