/*
 * An in-memory authentication service with three fixed accounts. Each account is keyed by a hash
 * of its username and password and mapped to a prepared AUTHORIZED, UNAUTHORIZED or ERROR
 * authorization. authorize looks up the hashed credentials and makes the matched user active only
 * on an AUTHORIZED result, clearing it otherwise. getAuthorizedUser and logout read and clear that
 * one shared field. Authorizations get their start time from the clock when they are built:
 * construction time for the fixed accounts, call time for unknown credentials.
 */
package com.obdaro.paywall.support.debug;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.auth.BasicAuthenticationService;
import com.obdaro.time.Clock;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.Map;

public class DebugPaywall implements BasicAuthenticationService {
    /**
     * This is used only by buildUserKey, to turn a credential pair into a hexadecimal map key.
     */
    private static final HashFunction HASH_FUNCTION = Hashing.md5();

    /**
     * Every authorize call and every logout overwrite this.
     */
    private Optional<PaywallUser> active = Optional.absent();
    private Clock clock;
    private final Map<String, PaywallAuthorization> authorizationMap;

    public DebugPaywall(Clock clock) {
        this.clock = clock;
        // build() throws on a duplicate key, so each username and password pair added here must be
        // distinct.
        ImmutableMap.Builder<String, PaywallAuthorization> builder = ImmutableMap.builder();
        putUser(builder, "pass", "pass", PaywallAuthorization.Status.AUTHORIZED);
        putUser(builder, "fail", "fail", PaywallAuthorization.Status.UNAUTHORIZED);
        putUser(builder, "err", "err", PaywallAuthorization.Status.ERROR);
        authorizationMap = builder.build();
    }

    private void putUser(ImmutableMap.Builder<String, PaywallAuthorization> builder, String username, String password, PaywallAuthorization.Status status) {
        builder.put(buildUserKey(username, password), buildAuthorization(username, password, status));
    }

    @Override
    public PaywallAuthorization authorize(final String credentials_id, final String credentials_key) {
        PaywallAuthorization authorization;
        String credKey = buildUserKey(credentials_id, credentials_key);
        authorization = authorizationMap.get(credKey);
        // Unknown credentials get a fresh UNAUTHORIZED authorization whose user is named "unknown"
        // and stamped with the current time. Any previously active user is cleared.
        if (authorization == null) {
            authorization = buildAuthorization("unknown", "unknown", PaywallAuthorization.Status.UNAUTHORIZED);
            active = Optional.absent();
        } else if (authorization.getStatus() == PaywallAuthorization.Status.AUTHORIZED) {
            // DebugAuth.getUser always wraps a non-null user, so the active user becomes present
            // here.
            active = authorization.getUser();
        } else {
            // A known ERROR or UNAUTHORIZED account also logs out whoever was active before.
            active = Optional.absent();
        }

        return authorization;
    }

    @Override
    public Optional<PaywallUser> getAuthorizedUser() {
        return active;
    }

    @Override
    public void logout() {
        active = Optional.absent();
    }

    private PaywallAuthorization buildAuthorization(String postData, String postBody, PaywallAuthorization.Status status) {
        String id = buildUserKey(postData, postBody);
        // The authorized flag is true only for AUTHORIZED status. The start date is the clock's
        // time when this authorization is built.
        AuthData auth = AuthData.builder()
                .authorized(status.equals(PaywallAuthorization.Status.AUTHORIZED))
                .startDateMillis(clock.timestamp())
                .build();
        // The name is the username and the id is the credential hash. The token is the username
        // followed by that hash; for the "pass" account that is "pass" plus the hex string.
        PaywallUser user = new DebugUser(postData, id, postData + id, auth);
        PaywallAuthorization authorization = new DebugAuth(status, "Debug created", user);
        return authorization;
    }

    private String buildUserKey(String postData, String postBody) {
        // The two strings' UTF-8 bytes are fed one after the other with no separator. The key
        // therefore depends only on their concatenation: ("pas", "spass") hashes the same as
        // ("pass", "pass").
        return HASH_FUNCTION.newHasher().putString(postData, Charsets.UTF_8).putString(postBody, Charsets.UTF_8).hash().toString();
    }

    @Override
    public AuthenticationService.ProcessType getType() {
        return AuthenticationService.ProcessType.BASIC;
    }

    private static class DebugUser implements PaywallUser {
        private String name;
        private String id;
        private String authToken;
        private AuthData data;

        public DebugUser(final String name, final String id, final String authToken, final AuthData data) {
            super();
            this.name = name;
            this.id = id;
            this.authToken = authToken;
            this.data = data;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getAuthToken() {
            return authToken;
        }

        @Override
        public AuthData getAuthData() {
            return data;
        }
    }

    private static class DebugAuth implements PaywallAuthorization {

        private PaywallAuthorization.Status status;
        private String message;
        private PaywallUser user;

        public DebugAuth(final PaywallAuthorization.Status status, final String message, final PaywallUser user) {
            super();
            this.status = status;
            this.message = message;
            this.user = user;
        }

        @Override
        public PaywallAuthorization.Status getStatus() {
            return status;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public Optional<PaywallUser> getUser() {
            // Optional.of throws on null. The only construction, in buildAuthorization, passes a
            // non-null user, so the result is always present.
            return Optional.of(user);
        }
    }

}
