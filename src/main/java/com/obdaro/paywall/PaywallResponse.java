package com.obdaro.paywall;

import com.obdaro.paywall.meter.MeterStatus;
import com.google.common.base.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * A paywall's answer to a request for an item.
 */
public class PaywallResponse {

    public enum Result {
        /** Allowed without using up a meter view: no paywall, an authorized reader, or an item seen before. */
        ALLOWED,
        /** Allowed, and a meter view was used up. */
        ALLOWED_BY_METER,
        /** The meter's views are used up. */
        DENIED_BY_METER
    }

    private final MeterStatus meterStatus;
    private final boolean authorized;
    /**
     * Null when the builder was never given a result. PaywallService always sets one.
     */
    @Nullable
    private final Result requestResult;
    private final Optional<PaywallUser> user;

    private PaywallResponse(Builder builder) {
        meterStatus = builder.meterStatus;
        authorized = builder.authorized;
        requestResult = builder.requestResult;
        user = builder.user;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Nullable
    public Result getRequestResult() {
        return requestResult;
    }

    public static final class Builder {
        /**
         * Left null unless set. Every response PaywallService builds sets it.
         */
        private MeterStatus meterStatus;
        private boolean authorized;
        private Result requestResult;
        /**
         * Absent unless user(...) is called, so a response built without a user holds no reader.
         */
        private Optional<PaywallUser> user = Optional.absent();

        private Builder() {
        }

        public Builder meterStatus(MeterStatus meterStatus) {
            this.meterStatus = meterStatus;
            return this;
        }

        public Builder authorized(boolean authorized) {
            this.authorized = authorized;
            return this;
        }

        public Builder requestResult(Result requestResult) {
            this.requestResult = requestResult;
            return this;
        }

        public Builder user(Optional<PaywallUser> user) {
            this.user = user;
            return this;
        }

        public PaywallResponse build() {
            return new PaywallResponse(this);
        }
    }
}
