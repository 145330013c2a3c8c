/*
 * Stand-in for play-services-gcm's GcmListenerService, which no registry serves. The app extends it
 * and overrides onMessageReceived. It is started with a received message, as the GCM receiver
 * starts it: action com.google.android.c2dm.intent.RECEIVE, the sender in the "from" extra and the
 * message's data in the other extras. It hands the messages to onMessageReceived one at a time on
 * a background thread, and stops once the last one is handled.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_FROM = "from";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * One received message: its sender and its data.
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, final int startId) {
        // Every RECEIVE goes to onMessageReceived; unlike the real service, this stub has no
        // onDeletedMessages, onMessageSent or onSendError.
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
        final String from = data.getString(EXTRA_FROM);
        data.remove(EXTRA_FROM);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(from, data);
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
