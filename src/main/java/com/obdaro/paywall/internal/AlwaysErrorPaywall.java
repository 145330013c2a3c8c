/*
 * A Paywall that keeps no state and gives fixed answers. Authentication attempts come back as
 * ERROR with no user. The status shows an enabled paywall with a zero-count, zero-limit meter that
 * resets at the current moment, and no user is ever active or authorized. Because nothing is
 * stored, its methods can be called in any order.
 */
package com.obdaro.paywall.internal;

import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallResponse;
import com.obdaro.paywall.PaywallStatus;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.auth.BasicAuthenticationService;
import com.obdaro.paywall.meter.MeterPolicy;
import com.obdaro.paywall.meter.MeterStatus;
import com.google.common.base.Optional;

import org.joda.time.DateTime;

public class AlwaysErrorPaywall implements Paywall{



    @Override
    public AuthenticationService getAuthenticationService() {
        // Each call builds a new anonymous service. It ignores both arguments and always answers
        // ERROR, whatever credentials arrive.
        return new BasicAuthenticationService() {
            @Override
            public PaywallAuthorization authorize(final String postData, final String postBody) {
                return PaywallAuthData.newBuilder()
                        .status(PaywallAuthorization.Status.ERROR)
                        .message("ERROR")
                        .userOptional(Optional.<PaywallUser>absent())
                        .build();
            }

            @Override
            public AuthenticationService.ProcessType getType() {
                return AuthenticationService.ProcessType.BASIC;
            }

            @Override
            public Optional<PaywallUser> getAuthorizedUser() {
                return Optional.absent();
            }

            @Override
            public void logout() {
                // do nothing
            }
        };
    }

    @Override
    public PaywallStatus getStatus() {
        // Count and limit are both zero, and reset is stamped with the time of this call, so it
        // moves forward on every call.
        return PaywallStatus.newBuilder()
            .meterStatus(MeterStatus.newBuilder()
                .count(0)
                .limit(0)
                .reset(DateTime.now())
                .build())
            .user(Optional.<PaywallUser>absent())
            .userAuthorized(false)
            .paywallEnabled(true)
            .build();
    }

    @Override
    public Optional<PaywallUser> getActiveUser() {
        return Optional.absent();
    }

    @Override
    public PaywallResponse requestItemAccess(final String itemId) {
        // The same fixed response comes back for every itemId. It pairs authorized set to true
        // with the DENIED_BY_METER result and the zero meter built the same way as in getStatus.
        return PaywallResponse.newBuilder()
                .meterStatus(MeterStatus.newBuilder()
                        .count(0)
                        .limit(0)
                        .reset(DateTime.now())
                        .build())
                .authorized(true)
                .requestResult(PaywallResponse.Result.DENIED_BY_METER)
                .user(Optional.<PaywallUser>absent())
                .build();
    }

    @Override
    public Optional<MeterPolicy> getMeterPolicy() {
        // The policy is present rather than absent, so callers that unwrap it get
        // MeterPolicy.UNLIMITED_POLICY.
        return Optional.of(MeterPolicy.UNLIMITED_POLICY);
    }

    @Override
    public boolean isActiveUserAuthorized() {
        // This agrees with userAuthorized(false) in getStatus and with the absent active user.
        return false;
    }

    @Override
    public void logout() {
        // do nothing
    }

}
