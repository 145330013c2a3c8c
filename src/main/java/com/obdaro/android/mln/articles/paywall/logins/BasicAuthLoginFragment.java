/*
 * A sign-in form that needs an activity implementing Host. The short-mode flag in its arguments
 * decides whether its own heading or the action bar shows. A tap on the button sends the trimmed
 * user name and the password to the host's basic authentication service on an I/O thread. The
 * answer or the error goes back to the host on the main thread. The pending request is kept so it
 * can be unsubscribed when the view goes.
 */
package com.obdaro.android.mln.articles.paywall.logins;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.obdaro.android.mln.R;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.auth.BasicAuthenticationService;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Signs the reader in with a user name and a password through the paywall's basic authentication
 * service, and hands the result to the host activity.
 */
public class BasicAuthLoginFragment extends Fragment {

    public interface Host {
        /**
         * The fragment shows its own heading, except in short mode, where the action bar shows it.
         */
        void setActionBarVisible(boolean visible);

        @NotNull
        BasicAuthenticationService getBasicAuthService();

        void onPaywallAuthorization(@NotNull PaywallAuthorization authorization);

        void onPaywallError(@NotNull Throwable throwable);
    }

    private static final String ARG_SHORT_MODE = "BasicAuthLoginFragment.SHORT_MODE";

    @Nullable
    private Subscription authorization;

    /**
     * @param isShortMode for short screens: no heading, so the form fits above the keyboard
     */
    public static Fragment newInstance(boolean isShortMode) {
        // The flag is passed as an argument rather than kept in a field, so it is still there when
        // the system re-creates the fragment.
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHORT_MODE, isShortMode);
        BasicAuthLoginFragment fragment = new BasicAuthLoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_basic_auth_login, container, false);
        // No arguments, as with a fragment created without newInstance, means normal mode.
        final boolean shortMode = getArguments() != null && getArguments().getBoolean(ARG_SHORT_MODE);
        view.findViewById(R.id.paywall_login_heading).setVisibility(shortMode ? View.GONE : View.VISIBLE);
        // The action bar is shown exactly in short mode, when the heading is hidden.
        host().setActionBarVisible(shortMode);

        final EditText username = (EditText) view.findViewById(R.id.paywall_login_username);
        final EditText password = (EditText) view.findViewById(R.id.paywall_login_password);
        final Button signIn = (Button) view.findViewById(R.id.paywall_login_button);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field values are read when the button is tapped. Only the user name is
                // trimmed; the password is sent as typed, spaces included.
                authorize(signIn, username.getText().toString().trim(), password.getText().toString());
            }
        });
        return view;
    }

    /**
     * The service is asked off the main thread, since it may go to the network; the button stays
     * disabled until it answers.
     */
    private void authorize(final Button signIn, final String username, final String password) {
        final BasicAuthenticationService service = host().getBasicAuthService();
        signIn.setEnabled(false);
        // fromCallable turns an exception thrown by authorize into onError, which re-enables the
        // button and passes the throwable to the host.
        authorization = Observable.fromCallable(new Callable<PaywallAuthorization>() {
                    @Override
                    public PaywallAuthorization call() {
                        return service.authorize(username, password);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PaywallAuthorization>() {
                    // The single value is handled in onNext, so completion has nothing left to do.
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        signIn.setEnabled(true);
                        host().onPaywallError(e);
                    }

                    @Override
                    public void onNext(PaywallAuthorization result) {
                        signIn.setEnabled(true);
                        host().onPaywallAuthorization(result);
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (authorization != null) {
            // Unsubscribing drops an answer that arrives after the view is gone, so neither the
            // old button nor the host hears of it.
            authorization.unsubscribe();
            authorization = null;
        }
    }

    private Host host() {
        // getActivity() is null once the fragment is detached, and null is never a Host, so calls
        // made then throw as well.
        if (getActivity() instanceof Host) {
            return (Host) getActivity();
        }
        throw new IllegalStateException("BasicAuthLoginFragment must be hosted by a " + Host.class.getCanonicalName());
    }
}
