/*
 * Tracks and requests a runtime permission for a screen. Impl ties the location permission request
 * to one fragment. requestPermission stores the receiver, records in preferences that it asked,
 * and shows the request. The fragment's result callback must be forwarded to
 * onRequestPermissionsResult, which passes the current grant state to the stored receiver once.
 * permissionState works out NONE, REQUESTED, GRANTED or DENIED from the system grant, the pending
 * receiver and the stored flag.
 */
package com.obdaro.android.mln.app.onboarding.interactor;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.application.location.ObservableLocationService;

/**
 * Asks the user for a permission and tells its receiver the answer.
 */
public interface PermissionInteractor {

    interface Receiver {
        void onPermissionResult(boolean granted);
    }

    PermissionState permissionState();

    void requestPermission(Receiver receiver);

    /**
     * The location permission, asked through a fragment, which hands its
     * onRequestPermissionsResult to {@link #onRequestPermissionsResult}. The app asks once; after
     * a refusal the state stays DENIED.
     */
    class Impl implements PermissionInteractor {
        public static final int REQUEST_CODE = 0x10c;
        /**
         * Fine and coarse location are asked for together, and the grant is judged by
         * ObservableLocationService.hasPermission, not by the result arrays.
         */
        private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        private final Fragment fragment;
        private final Context context;
        private final SharedPreferences preferences;
        @Nullable
        private Receiver pending;

        public Impl(Fragment fragment) {
            this.fragment = fragment;
            this.context = fragment.requireContext().getApplicationContext();
            this.preferences = MobileLocalNews.getSharedPreferences(context);
        }

        @Override
        public PermissionState permissionState() {
            // The checks run in order: a current grant wins, then an open request, then the stored
            // flag. For example, a user who refused once and has not been asked since gives
            // DENIED.
            if (ObservableLocationService.hasPermission(context)) {
                return PermissionState.GRANTED;
            } else if (pending != null) {
                return PermissionState.REQUESTED;
            }
            return Persistence.getLocationPermissionRequested(preferences) ? PermissionState.DENIED : PermissionState.NONE;
        }

        @Override
        public void requestPermission(Receiver receiver) {
            pending = receiver;
            // Recorded before the system dialog shows, so a refusal, or a restart in the middle of
            // the request, still reads as asked.
            Persistence.setLocationPermissionRequested(preferences);
            fragment.requestPermissions(PERMISSIONS, REQUEST_CODE);
        }

        /**
         * @return whether the result was this interactor's
         */
        public boolean onRequestPermissionsResult(int requestCode) {
            if (requestCode != REQUEST_CODE || pending == null) {
                return false;
            }
            final Receiver receiver = pending;
            pending = null;
            receiver.onPermissionResult(ObservableLocationService.hasPermission(context));
            return true;
        }
    }
}
