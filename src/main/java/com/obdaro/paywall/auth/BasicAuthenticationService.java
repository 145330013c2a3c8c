package com.obdaro.paywall.auth;

import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;

/**
 * An authentication service that signs readers in with a user name and a password.
 */
public interface BasicAuthenticationService extends AuthenticationService {

    /**
     * Signs the reader in; blocks while the service is asked.
     */
    PaywallAuthorization authorize(String username, String password);
}
