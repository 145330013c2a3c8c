package com.obdaro.paywall.auth;

import com.obdaro.paywall.AuthenticationService;

/**
 * An authentication service that signs readers in with a token from its own sign-in page.
 */
public interface TokenAuthenticationService extends AuthenticationService {
}
