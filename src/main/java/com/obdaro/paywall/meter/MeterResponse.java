package com.obdaro.paywall.meter;

/**
 * The meter's answer to one request: whether the item is allowed, and whether the request used
 * up a view (an item seen before in the period, or an unlimited meter, uses none).
 */
public class MeterResponse {

    private final boolean allowed;
    /**
     * PaywallService reads this only when allowed is true.
     */
    private final boolean decremented;
    private final MeterStatus status;

    private MeterResponse(Builder builder) {
        allowed = builder.allowed;
        decremented = builder.decremented;
        status = builder.status;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public boolean isAllowed() {
        return allowed;
    }

    public boolean isDecremented() {
        return decremented;
    }

    public MeterStatus getStatus() {
        return status;
    }

    public static final class Builder {
        /**
         * Both flags default to false, so a response built without allow(...) is a denial.
         */
        private boolean allowed;
        private boolean decremented;
        /**
         * Left null unless status(...) is called.
         */
        private MeterStatus status;

        private Builder() {
        }

        public Builder allow(boolean allowed) {
            this.allowed = allowed;
            return this;
        }

        public Builder decremented(boolean decremented) {
            this.decremented = decremented;
            return this;
        }

        public Builder status(MeterStatus status) {
            this.status = status;
            return this;
        }

        public MeterResponse build() {
            return new MeterResponse(this);
        }
    }
}
