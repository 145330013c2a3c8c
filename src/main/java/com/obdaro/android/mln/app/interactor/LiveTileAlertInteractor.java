/*
 * Wraps the alert service's Optional-based live tile alert stream for a receiver. Impl subscribes
 * on the io scheduler, delivers on the main thread, and turns each result into onLiveTileAlert or
 * onNoAlertFound. Only the latest request is kept in pending, so a new request or cancelRequest()
 * drops the results of an earlier one.
 */
package com.obdaro.android.mln.app.interactor;

import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.LiveTileAlert;
import com.google.common.base.Optional;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Asks the alert service for the current live tile alert and tells the receiver, on the main
 * thread, what it found. A new request replaces the one pending.
 */
public interface LiveTileAlertInteractor {

    interface AlertReceiver {
        void onLiveTileAlert(LiveTileAlert alert);

        void onNoAlertFound();
    }

    void requestLiveTileAlert(AlertReceiver receiver);

    void cancelRequest();

    class Impl implements LiveTileAlertInteractor {
        private final AppAlertService service;
        private Subscription pending;

        public Impl(AppAlertService service) {
            this.service = service;
        }

        /**
         * A failed request counts as no alert.
         */
        @Override
        public void requestLiveTileAlert(final AlertReceiver receiver) {
            cancelRequest();
            pending = service.getLiveTileAlert()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Optional<LiveTileAlert>>() {
                    @Override
                    public void call(Optional<LiveTileAlert> alert) {
                        // Each emitted Optional makes one callback: a present value hands over the
                        // alert, and an absent one gives onNoAlertFound.
                        if (alert.isPresent()) {
                            receiver.onLiveTileAlert(alert.get());
                        } else {
                            receiver.onNoAlertFound();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        // The error is logged as a warning and the receiver gets the same no-alert
                        // answer, so receivers need no separate error branch.
                        Timber.w(e, "Live tile alert request failed");
                        receiver.onNoAlertFound();
                    }
                });
        }

        @Override
        public void cancelRequest() {
            if (pending != null) {
                pending.unsubscribe();
                pending = null;
            }
        }
    }
}
