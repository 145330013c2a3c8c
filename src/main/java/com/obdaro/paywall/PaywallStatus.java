/*
 * Holds an immutable snapshot of a paywall's state, filled through its Builder: the caller sets
 * each field, and build hands the builder to the private constructor, which copies the values out.
 * PaywallService.getStatus sets userAuthorized from whether the active user is present and
 * paywallEnabled from whether a config was given. So a paywall that is not enabled reports false
 * for paywallEnabled while still carrying its meter's status.
 */
package com.obdaro.paywall;

import com.obdaro.paywall.meter.MeterStatus;
import com.google.common.base.Optional;

/**
 * A paywall's state: whether it is enabled, its meter, and the signed-in reader.
 */
public class PaywallStatus {

    private final MeterStatus meterStatus;
    private final Optional<PaywallUser> user;
    /**
     * Set on its own rather than derived from user; PaywallService passes user.isPresent(), so the
     * two agree only because that caller keeps them in step.
     */
    private final boolean userAuthorized;
    private final boolean paywallEnabled;

    /**
     * Reads the builder's fields once, so later calls on the same builder do not change this
     * status.
     */
    private PaywallStatus(Builder builder) {
        meterStatus = builder.meterStatus;
        user = builder.user;
        userAuthorized = builder.userAuthorized;
        paywallEnabled = builder.paywallEnabled;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public boolean isPaywallEnabled() {
        return paywallEnabled;
    }

    public boolean isUserAuthorized() {
        return userAuthorized;
    }

    public MeterStatus getMeterStatus() {
        return meterStatus;
    }

    public static final class Builder {
        private MeterStatus meterStatus;
        /**
         * Starts absent, so a status built without calling user still holds a non-null Optional;
         * meterStatus has no default and stays null unless set.
         */
        private Optional<PaywallUser> user = Optional.absent();
        private boolean userAuthorized;
        private boolean paywallEnabled;

        private Builder() {
        }

        public Builder meterStatus(MeterStatus meterStatus) {
            this.meterStatus = meterStatus;
            return this;
        }

        public Builder user(Optional<PaywallUser> user) {
            this.user = user;
            return this;
        }

        public Builder userAuthorized(boolean userAuthorized) {
            this.userAuthorized = userAuthorized;
            return this;
        }

        public Builder paywallEnabled(boolean paywallEnabled) {
            this.paywallEnabled = paywallEnabled;
            return this;
        }

        public PaywallStatus build() {
            return new PaywallStatus(this);
        }
    }
}
