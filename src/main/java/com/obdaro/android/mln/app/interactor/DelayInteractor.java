/*
 * Runs one RxJava timer and, when it fires, passes the stored value to the receiver on the Android
 * main thread. Impl keeps only the latest timer in pending: startDelay cancels any earlier one
 * first, and cancel() unsubscribes so that the receiver is not called.
 */
package com.obdaro.android.mln.app.interactor;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Hands a value back to a receiver on the main thread after a delay. A new delay replaces the one
 * pending.
 */
public interface DelayInteractor<T> {

    interface Receiver<T> {
        void onDelayComplete(T data);
    }

    void startDelay(Receiver<T> receiver, T data, long delay, TimeUnit unit);

    void cancel();

    class Impl<T> implements DelayInteractor<T> {
        private Subscription pending;

        @Override
        public void startDelay(final Receiver<T> receiver, final T data, long delay, TimeUnit unit) {
            cancel();
            pending = Observable.timer(delay, unit)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long tick) {
                        // Cleared before the callback so that a startDelay made from inside the
                        // receiver keeps its new timer.
                        pending = null;
                        receiver.onDelayComplete(data);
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
