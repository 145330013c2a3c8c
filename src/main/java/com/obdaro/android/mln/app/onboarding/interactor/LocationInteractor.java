/*
 * Wraps ObservableLocationService for a one-shot location lookup. Impl asks for a fix within
 * WAIT_SECONDS and falls back to the last known location. It then delivers the result, or null, to
 * the receiver on the main thread. Only the latest lookup is kept in pending, and a new lookup or
 * cancel() unsubscribes the earlier one.
 */
package com.obdaro.android.mln.app.onboarding.interactor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.application.location.ObservableLocationService;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Finds the device's location and hands it to its receiver on the main thread.
 */
public interface LocationInteractor {

    interface Receiver {
        /**
         * Null when no location could be had.
         */
        void onLocation(@Nullable Location location);
    }

    void getLocation(Receiver receiver);

    void cancel();

    /**
     * Waits a few seconds for a good fix, else takes the last one known; needs the location
     * permission.
     */
    class Impl implements LocationInteractor {
        private static final int WAIT_SECONDS = 10;

        private final Context context;
        private Subscription pending;

        public Impl(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * The lint check for the location permission is suppressed here, so holding the permission
         * before calling is left to the caller.
         */
        @SuppressLint("MissingPermission")
        @Override
        public void getLocation(final Receiver receiver) {
            cancel();
            pending = new ObservableLocationService(context).getLocation(WAIT_SECONDS, TimeUnit.SECONDS)
                    .onErrorResumeNext(Observable.fromCallable(new Callable<Location>() {
                        @Override
                        public Location call() {
                            return ObservableLocationService.getLastLocation(context);
                        }
                    }))
                    .onErrorReturn(new Func1<Throwable, Location>() {
                        @Override
                        public Location call(Throwable throwable) {
                            return null;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Location>() {
                        @Override
                        public void call(Location location) {
                            // Cleared first so that a new lookup started by the receiver keeps its
                            // own subscription.
                            pending = null;
                            receiver.onLocation(location);
                        }
                    });
        }

        @Override
        public void cancel() {
            if (pending != null) {
                pending.unsubscribe();
                pending = null;
            }
        }
    }
}
