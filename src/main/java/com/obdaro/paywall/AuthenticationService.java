package com.obdaro.paywall;

import com.google.common.base.Optional;

/**
 * Signs readers in to a paywall. The process type tells which kind of login the service takes;
 * each type has its own sub-interface in {@code com.obdaro.paywall.auth}.
 */
public interface AuthenticationService {

    enum ProcessType {
        /** User name and password, see {@link com.obdaro.paywall.auth.BasicAuthenticationService}. */
        BASIC,
        /** A token from a sign-in page, see {@link com.obdaro.paywall.auth.TokenAuthenticationService}. */
        TOKEN
    }

    /**
     * The type tells a caller which sub-interface this service also implements, and so which
     * sign-in method it takes.
     */
    ProcessType getType();

    /**
     * The signed-in reader, absent when nobody is signed in or the sign-in has expired.
     */
    Optional<PaywallUser> getAuthorizedUser();

    void logout();
}
