/*
 * Wraps the blocking Instance ID token request in an RxJava Observable that runs on the IO
 * scheduler each time it is subscribed. Any exception becomes an absent Optional, so subscribers
 * get a single value instead of an error.
 */
package com.obdaro.android.mln.push;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.common.base.Optional;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * The install's push registration token for a sender.
 */
public final class InstanceIdObservable {

    private InstanceIdObservable() {
    }

    /**
     * Emits the token, or absent when the device can't get one; it never fails.
     */
    public static Observable<Optional<String>> create(Context context, final String senderId) {
        // Captured so the deferred callable holds no reference to the caller's Context.
        final Context appContext = context.getApplicationContext();
        return Observable.fromCallable(new Callable<Optional<String>>() {
            @Override
            public Optional<String> call() {
                try {
                    // getToken blocks on the network, which is why subscribeOn keeps this work off
                    // the subscribing thread.
                    return Optional.of(InstanceID.getInstance(appContext).getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE));
                } catch (Exception e) {
                    Timber.w(e, "No push token for sender %s", senderId);
                    return Optional.absent();
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
