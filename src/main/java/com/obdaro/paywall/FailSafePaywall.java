package com.obdaro.paywall;

import com.obdaro.paywall.meter.MeterPolicy;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * Wraps the configured paywall so that a broken paywall service does not lock readers out:
 * once {@link #triggerFailThroughMode()} is called (a sign-in that ended in a service error), or
 * once the wrapped service throws on a status or access request, it acts as a paywall that is not enabled and allows
 * everything, for the rest of its life. Until then every call goes to the wrapped service.
 */
public class FailSafePaywall implements Paywall {

    private final PaywallService service;
    private final Paywall fallThrough;
    /**
     * Volatile so that a switch made on one thread is seen by calls on others. It is only ever set
     * to true, so the switch lasts for this object's life.
     */
    private volatile boolean failingThrough = false;

    public FailSafePaywall(PaywallService service) {
        this.service = Preconditions.checkNotNull(service);
        // A disabled service builds no meter file and no sign-in service from a network, so the
        // fallback needs nothing beyond the folder.
        this.fallThrough = PaywallService.createDisabledService(service.dir);
    }

    public void triggerFailThroughMode() {
        failingThrough = true;
    }

    private Paywall active() {
        return failingThrough ? fallThrough : service;
    }

    /** The wrapped service's, so readers can still sign in. */
    @Override
    public AuthenticationService getAuthenticationService() {
        return service.getAuthenticationService();
    }

    @Override
    public PaywallStatus getStatus() {
        try {
            return active().getStatus();
        } catch (RuntimeException e) {
            e.printStackTrace();
            triggerFailThroughMode();
            return fallThrough.getStatus();
        }
    }

    @Override
    public PaywallResponse requestItemAccess(String itemId) {
        try {
            return active().requestItemAccess(itemId);
        } catch (RuntimeException e) {
            e.printStackTrace();
            triggerFailThroughMode();
            return fallThrough.requestItemAccess(itemId);
        }
    }

    @Override
    public Optional<PaywallUser> getActiveUser() {
        // Not caught here: an exception from the wrapped service reaches the caller, and the mode
        // does not switch.
        return active().getActiveUser();
    }

    @Override
    public Optional<MeterPolicy> getMeterPolicy() {
        return active().getMeterPolicy();
    }

    @Override
    public boolean isActiveUserAuthorized() {
        return active().isActiveUserAuthorized();
    }

    /** Always signs out of the wrapped service. */
    @Override
    public void logout() {
        service.logout();
    }
}
