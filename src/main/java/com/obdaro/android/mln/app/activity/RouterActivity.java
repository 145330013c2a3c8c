package com.obdaro.android.mln.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.google.common.base.Optional;

import java.util.List;

/**
 * The app's entry: it opens the home screen, or the screens an mln:// link names, and ends the app
 * when asked to quit. It shows nothing itself.
 */
public class RouterActivity extends Activity {

    public static final String EXTRA_LAUNCH_REASON = RouterActivity.class.getName() + ".LAUNCH_REASON";
    private static final String EXTRA_QUIT = RouterActivity.class.getName() + ".QUIT";
    private static final String EXTRA_FROM_LAUNCHER = RouterActivity.class.getName() + ".FROM_LAUNCHER";

    /**
     * Clears the app's task down to this activity, which then finishes.
     */
    public static Intent newQuitIntent(Context context) {
        return new Intent(context, RouterActivity.class)
                .putExtra(EXTRA_QUIT, true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Why a screen was launched, such as the push that opened it; null for an ordinary launch.
     */
    @Nullable
    public static String getLaunchReason(@Nullable Intent intent) {
        return intent == null ? null : intent.getStringExtra(EXTRA_LAUNCH_REASON);
    }

    /**
     * Whether the screen was opened by the app's launcher icon.
     */
    public static boolean isFromLauncher(Intent intent) {
        return intent.getBooleanExtra(EXTRA_FROM_LAUNCHER, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (!intent.getBooleanExtra(EXTRA_QUIT, false)) {
            final Optional<MlnUri> uri = intent.getData() == null
                    ? Optional.<MlnUri>absent()
                    : MlnUris.tryParseUri(intent.getData().toString());
            final List<Intent> stack = MlnUriIntents.navStack(this, null, uri.orNull());
            stack.get(stack.size() - 1).putExtra(EXTRA_FROM_LAUNCHER, intent.hasCategory(Intent.CATEGORY_LAUNCHER));
            startActivities(stack.toArray(new Intent[stack.size()]));
        }
        finish();
    }
}
