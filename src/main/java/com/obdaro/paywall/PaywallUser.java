package com.obdaro.paywall;

/**
 * A reader known to a paywall's authentication service.
 */
public interface PaywallUser {

    String getName();

    String getId();

    /**
     * In the iservices User, this is null when the answer had no AuthToken.
     */
    String getAuthToken();

    /**
     * When and whether the reader was authorized; null if never recorded.
     */
    AuthData getAuthData();
}
