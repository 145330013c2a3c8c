/*
 * Push helpers: a Play Services availability check that is cached after its first success, opt-in
 * and opt-out actions that record a session event and switch push only when a GCM token exists,
 * and a label for the three opt-status codes.
 */
package com.obdaro.android.mln.push;

import android.content.Context;
import android.support.annotation.IntDef;

import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.channels.PushManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.base.Optional;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import timber.log.Timber;

public class PushUtils {

    private static final String TAG = PushUtils.class.getSimpleName();
    /**
     * Setting keys are prefixed with the class's simple name, for example
     * "PushUtils.SETTING_SOUND".
     */
    public static final String SETTING_SOUND = TAG + ".SETTING_SOUND";
    public static final String SETTING_VIBRATE = TAG + ".SETTING_VIBRATE";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static final int OPTED_IN = 1;
    public static final int OPTED_OUT = 2;
    public static final int NOT_YET_ASKED = 3;
    private static boolean playAlreadyVerified;

    /**
     * Only a successful check is cached. A failure is re-queried on every call, so the result
     * changes once Play Services becomes available.
     */
    static boolean checkPlayServices(Context context) {

        if (playAlreadyVerified) {
            return true;
        }

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            Timber.i("This device is does not have Play Services available.");
            return false;
        }

        playAlreadyVerified = true;
        return true;
    }

    public static void optIn(MLNSession session) {

        PushModule pushModule = MobileLocalNews.getPushModule();
        Optional<String> gcmPushToken = pushModule.getGcmPushToken();
        PushManager pushManager = pushModule.getPushManager();

        // The transition event is recorded before the token check, so it is logged even when push
        // is left unchanged for lack of a token.
        session.recordEvent(session.getEventFactory().createPushOptEvent(OPTED_OUT, OPTED_IN));
        if (gcmPushToken.isPresent()) {
            pushManager.setPushEnabled(true);
        } else {
            Timber.e("Cannot subscribe during opt-in because push token is absent!");
        }
    }

    public static void optOut(MLNSession session) {

        PushModule pushModule = MobileLocalNews.getPushModule();
        Optional<String> gcmPushToken = pushModule.getGcmPushToken();
        PushManager pushManager = pushModule.getPushManager();

        // As with opt-in, the event is recorded whether or not a token lets the push state change.
        session.recordEvent(session.getEventFactory().createPushOptEvent(OPTED_IN, OPTED_OUT));
        if (gcmPushToken.isPresent()) {
            pushManager.setPushEnabled(false);
        } else {
            Timber.e("Cannot unsubscribe during opt-opt because push token is absent!");
        }
    }

    /**
     * Any value outside the three codes maps to "Unknown".
     */
    public static String getOptionString(@UserOptStatus int optStatus) {
        if (optStatus == OPTED_IN) {
            return "Opted in";
        } else if (optStatus == OPTED_OUT) {
            return "Opted out";
        } else if (optStatus == NOT_YET_ASKED) {
            return "Not yet asked";
        }
        return "Unknown";
    }

    /**
     * With SOURCE retention, the constraint exists only for lint and compile-time checks and is
     * not kept at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({OPTED_IN, OPTED_OUT, NOT_YET_ASKED})
    public @interface UserOptStatus {

    }

}
