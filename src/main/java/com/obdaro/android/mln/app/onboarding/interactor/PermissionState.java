package com.obdaro.android.mln.app.onboarding.interactor;

/**
 * Where the app stands on a permission: never asked, being asked, granted, or asked and refused.
 */
public enum PermissionState {
    /**
     * NONE is also the state before the app has checked, so it cannot be read as refused.
     */
    NONE,
    REQUESTED,
    GRANTED,
    DENIED
}
