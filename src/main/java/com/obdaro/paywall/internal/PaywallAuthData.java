/*
 * Carries the outcome of one sign-in attempt as an immutable value assembled by its Builder. An
 * authentication service sets the status, a message and, if there is one, the user, then calls
 * build.
 */
package com.obdaro.paywall.internal;

import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.google.common.base.Optional;

/**
 * A sign-in result as the authentication services build it; the user is absent unless given.
 */
public class PaywallAuthData implements PaywallAuthorization {

    private final Status status;
    private final String message;
    private final Optional<PaywallUser> user;

    /**
     * Copies the builder's values at build time; the builder can be changed afterwards without
     * touching this result.
     */
    private PaywallAuthData(Builder builder) {
        status = builder.status;
        message = builder.message;
        user = builder.user;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Optional<PaywallUser> getUser() {
        return user;
    }

    public static final class Builder {
        private Status status;
        private String message;
        /**
         * Defaults to absent, so getUser returns a non-null Optional unless userOptional was
         * handed null. Status and message have no default and are null if never set.
         */
        private Optional<PaywallUser> user = Optional.absent();

        private Builder() {
        }

        public Builder status(Status status) {
            this.status = status;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Takes the Optional itself, so a caller with no reader passes Optional.absent() rather
         * than null.
         */
        public Builder userOptional(Optional<PaywallUser> user) {
            this.user = user;
            return this;
        }

        public PaywallAuthData build() {
            return new PaywallAuthData(this);
        }
    }
}
