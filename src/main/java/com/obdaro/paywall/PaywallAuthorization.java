package com.obdaro.paywall;

import com.google.common.base.Optional;

/**
 * The result of a sign-in attempt.
 */
public interface PaywallAuthorization {

    enum Status {
        AUTHORIZED,
        /** The service answered, but did not accept the reader. */
        UNAUTHORIZED,
        /** The service could not be asked or gave no usable answer. */
        ERROR
    }

    Status getStatus();

    String getMessage();

    /**
     * Absent unless the result was built with a user, so check it even for AUTHORIZED.
     */
    Optional<PaywallUser> getUser();
}
