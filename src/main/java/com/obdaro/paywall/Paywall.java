package com.obdaro.paywall;

import com.obdaro.paywall.meter.MeterPolicy;
import com.google.common.base.Optional;

/**
 * A paywall: meters the items a reader opens and signs readers in through its authentication
 * service; an authorized reader passes the meter.
 */
public interface Paywall {

    AuthenticationService getAuthenticationService();

    /**
     * Reads the meter without counting an item, unlike requestItemAccess.
     */
    PaywallStatus getStatus();

    Optional<PaywallUser> getActiveUser();

    /**
     * Asks for access to an item, which uses up a meter view unless the item was seen before in
     * the meter's period or the reader is authorized.
     */
    PaywallResponse requestItemAccess(String itemId);

    /**
     * Absent when the paywall meters nothing.
     */
    Optional<MeterPolicy> getMeterPolicy();

    boolean isActiveUserAuthorized();

    void logout();
}
