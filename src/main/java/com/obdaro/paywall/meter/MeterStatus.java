/*
 * Carries a snapshot of the meter as an immutable value: items counted, the limit, and the end of
 * the current period. PaywallService puts it in the PaywallStatus and PaywallResponse it builds.
 */
package com.obdaro.paywall.meter;

import org.joda.time.DateTime;

/**
 * The meter's state: items counted in the current period, the limit, and when the period ends.
 */
public class MeterStatus {

    private final int count;
    private final int limit;
    /**
     * Null unless the builder's reset was called.
     */
    private final DateTime reset;

    private MeterStatus(Builder builder) {
        count = builder.count;
        limit = builder.limit;
        reset = builder.reset;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getCount() {
        return count;
    }

    /**
     * Negative when the meter counts nothing.
     */
    public int getLimit() {
        return limit;
    }

    public static final class Builder {
        /**
         * An unset count or limit stays 0. A limit of 0 is not the negative value that means the
         * meter counts nothing, so an unlimited meter needs its limit set explicitly.
         */
        private int count;
        private int limit;
        private DateTime reset;

        private Builder() {
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder reset(DateTime reset) {
            this.reset = reset;
            return this;
        }

        public MeterStatus build() {
            return new MeterStatus(this);
        }
    }
}
