/*
 * Builds the pending intents attached to push notifications and handles them when they fire. Both
 * intents target this receiver and carry the push type's key as an extra; the open intent also
 * carries the push's URL and click action. On receipt, the type's unread titles are cleared for
 * either action. Only an open then records the open time, builds a navigation stack for the target
 * and launches it.
 */
package com.obdaro.android.mln.push;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;

import java.util.List;

/**
 * Takes the taps on push notifications: a tap opens the push's target over the home screen, with
 * the push as the launch reason, and marks the type's pushes read; dismissing the notification
 * marks them read too.
 */
public class PushOpenReceiver extends BroadcastReceiver {

    /**
     * Prefixed with the class name so these actions cannot clash with actions used elsewhere.
     */
    private static final String ACTION_OPEN = PushOpenReceiver.class.getName() + ".OPEN";
    private static final String ACTION_DISMISS = PushOpenReceiver.class.getName() + ".DISMISS";
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_CLICK_ACTION = "click_action";
    /**
     * Launch reason recorded when the URL is missing or does not parse.
     */
    private static final String FRONT_PAGE = "Front Page";

    static PendingIntent openIntent(Context context, PushMessage message, PushType type) {
        final Intent intent = intent(context, ACTION_OPEN, type)
                .putExtra(EXTRA_URL, message.getAttributes().getUrl())
                .putExtra(EXTRA_CLICK_ACTION, message.getAttributes().getClickAction());
        // The request code is the type's notification id, and FLAG_UPDATE_CURRENT overwrites the
        // extras. As a result each type has one open intent, and it points at the latest push of
        // that type.
        return PendingIntent.getBroadcast(context, type.getNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static PendingIntent dismissIntent(Context context, PushType type) {
        // Shares the request code with the open intent; the different action keeps the two pending
        // intents distinct.
        return PendingIntent.getBroadcast(context, type.getNotificationId(), intent(context, ACTION_DISMISS, type), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static Intent intent(Context context, String action, PushType type) {
        return new Intent(context, PushOpenReceiver.class).setAction(action).putExtra(EXTRA_TYPE, type.getKey());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final SharedPreferences preferences = MobileLocalNews.getSharedPreferences(context);
        // Runs before the action check, so both a dismiss and an open mark the type read.
        Persistence.clearUnreadPushTitles(preferences, PushType.parse(intent.getStringExtra(EXTRA_TYPE)));
        if (!ACTION_OPEN.equals(intent.getAction())) {
            return;
        }
        Persistence.setLastPushOpened(preferences, MobileLocalNews.getClock().timestamp());
        final String url = intent.getStringExtra(EXTRA_URL);
        final MlnUri uri = MlnUris.tryParseUri(url).orNull();
        // navStack receives the uri even when it is null; the first intent is treated as the task
        // root and the last as the screen the user lands on.
        final List<Intent> stack = MlnUriIntents.navStack(context, (ClickAction) intent.getSerializableExtra(EXTRA_CLICK_ACTION), uri);
        // NEW_TASK is needed to start an activity from a receiver's Context, and CLEAR_TASK drops
        // the existing task so the stack starts fresh.
        stack.get(0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A URL that does not parse, for example null, is reported as "Front Page" rather than as
        // the raw value.
        stack.get(stack.size() - 1).putExtra(RouterActivity.EXTRA_LAUNCH_REASON, uri == null ? FRONT_PAGE : url);
        MLNSession.recordNextLaunchReason();
        MlnUriIntents.launchIntents(context, stack);
    }
}
