package com.obdaro.android.mln.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.android.mln.content.data.PushType;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Receives the app's pushes. A push's data holds the message as two JSON strings, "content" and
 * "attributes" (see {@link PushMessage}). Each new message joins the unread titles of its type
 * and is shown in that type's one notification, which lists them all once there are several; a
 * tap opens the latest one's target ({@link PushOpenReceiver}). The app, when loaded, hears of it
 * through {@link PushModule#onNewAlert}.
 */
public class PushListenerService extends GcmListenerService {

    public static final String DATA_CONTENT = "content";
    public static final String DATA_ATTRIBUTES = "attributes";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        final PushMessage message;
        try {
            // Malformed content or attributes make the constructor throw, and the push is dropped.
            message = new PushMessage(data.getString(DATA_CONTENT), data.getString(DATA_ATTRIBUTES));
        } catch (Exception e) {
            Timber.w(e, "Dropping an unreadable push from %s", from);
            return;
        }
        // A push needs content, attributes and a non-empty title, because the title is what the
        // notification lists.
        if (message.getContent() == null || message.getAttributes() == null || Strings.isNullOrEmpty(message.getContent().getTitle())) {
            Timber.w("Dropping a push without a title from %s", from);
            return;
        }
        final SharedPreferences preferences = MobileLocalNews.getSharedPreferences(this);
        // The same message may be delivered twice; it is shown once.
        final String uuid = message.getUuid();
        // Only the most recent uuid is kept. A repeat is caught only if it arrives right after its
        // first copy; an older one is shown again.
        if (uuid.equals(Persistence.getLastHandledPushUuid(preferences))) {
            Timber.d("Dropping push %s, already handled", uuid);
            return;
        }
        // The uuid is stored before the notification is built, so a redelivery after a failure
        // below is still dropped.
        Persistence.setLastHandledPushUuid(preferences, uuid);

        final PushType type = message.getAttributes().getType();
        // The titles are copied so that adding the new one leaves the list the getter returned
        // unchanged.
        final List<String> unread = new ArrayList<>(Persistence.getUnreadPushTitles(preferences, type));
        unread.add(message.getContent().getTitle());
        Persistence.setUnreadPushTitles(preferences, type, unread);
        notify(message, type, unread, preferences);

        // Runs on the main thread. Whether loading is complete is checked when the task runs; if
        // it is not, only the notification remains.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (MobileLocalNews.isLoadingComplete()) {
                    MobileLocalNews.getPushModule().onNewAlert(message);
                }
            }
        });
    }

    private void notify(PushMessage message, PushType type, List<String> unread, SharedPreferences preferences) {
        // The channel may not exist yet when the push is what started the app.
        PushModule.addNotificationChannels(this);
        final String title = message.getContent().getTitle();
        // Auto-cancel removes the notification on a tap; the delete intent covers swiping it away.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.alert_notification_channel_id))
                .setAutoCancel(true)
                .setWhen(MobileLocalNews.getClock().timestamp())
                .setTicker(title)
                .setContentIntent(PushOpenReceiver.openIntent(this, message, type))
                .setDeleteIntent(PushOpenReceiver.dismissIntent(this, type));
        // A single unread title gets the plain big-text style; two or more get the inbox style.
        if (unread.size() == 1) {
            builder.setSmallIcon(type.getIcon())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(title));
        } else {
            // For example, 3 unread titles give a summary built from 3 and the type's pretty name.
            final String summary = getString(R.string.push_unread_summary, unread.size(), type.getPrettyName());
            final NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle().setBigContentTitle(summary);
            // Titles are appended as they arrive, so reversing them lists the newest first: [A, B,
            // C] shows C, B, A.
            for (String line : Lists.reverse(unread)) {
                inbox.addLine(line);
            }
            builder.setSmallIcon(type.getStackIcon())
                    .setNumber(unread.size())
                    .setContentTitle(summary)
                    .setContentText(title)
                    .setStyle(inbox);
        }
        // From Android O the notification channel carries the sound and vibration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Lights are always on. Sound and vibration default to on when the user has never set
            // them.
            int defaults = Notification.DEFAULT_LIGHTS;
            if (preferences.getBoolean(PushUtils.SETTING_SOUND, true)) {
                defaults |= Notification.DEFAULT_SOUND;
            }
            if (preferences.getBoolean(PushUtils.SETTING_VIBRATE, true)) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            builder.setDefaults(defaults);
        }
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Each type has one notification id, so a new push replaces its type's notification
        // instead of adding another.
        manager.notify(type.getNotificationId(), builder.build());
    }
}
