package com.obdaro.paywall;

import com.obdaro.time.Clock;

import java.util.concurrent.TimeUnit;

/**
 * Whether a reader was authorized, and when. Stored with the reader (Gson).
 */
public class AuthData {

    private boolean authorized;
    private long startDateMillis;

    /**
     * Only the builder calls this in code; Gson uses it when it reads a stored reader back.
     */
    private AuthData() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * An authorization that starts at the given time (epoch milliseconds).
     */
    public static AuthData createAuthAt(long timestampMillis) {
        return builder().authorized(true).startDateMillis(timestampMillis).build();
    }

    /**
     * True if authorized, and the clock is within the given number of days from the start.
     */
    public boolean isValidNow(Clock clock, int days) {
        final long now = clock.timestamp();
        // The start is inclusive and the end exclusive. With days = 30 and a start of 0, it is
        // valid from 0 up to but not including 2,592,000,000 ms. A clock before the start is
        // invalid, and zero or negative days are never valid.
        return authorized && now >= startDateMillis && now < startDateMillis + TimeUnit.DAYS.toMillis(days);
    }

    public static final class Builder {
        private boolean authorized;
        private long startDateMillis;

        private Builder() {
        }

        public Builder authorized(boolean authorized) {
            this.authorized = authorized;
            return this;
        }

        public Builder startDateMillis(long startDateMillis) {
            this.startDateMillis = startDateMillis;
            return this;
        }

        public AuthData build() {
            final AuthData data = new AuthData();
            data.authorized = authorized;
            data.startDateMillis = startDateMillis;
            return data;
        }
    }
}
