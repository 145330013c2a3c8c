package com.obdaro.android.mln.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (README): plays the host for the app under Robolectric. It starts the content
 * server stand-in, launches the app as its launcher icon would (or opens the MlnUri given as
 * -Dmln.open=..., as a link or a push would), lets it load, prints the texts the screen it settles
 * on shows, and saves a screenshot of it to target/start-screen.png. It plays a returning user;
 * -Dmln.onboarding=true plays a first launch, which shows onboarding first. It is not part of the plain
 * test run: surefire runs only *Test classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        // A returning user, unless -Dmln.onboarding=true asks for a first launch with onboarding.
        if (!Boolean.getBoolean("mln.onboarding")) {
            Persistence.setUserHasOnboarded(MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()), true);
        }
        // An empty property counts as not given, which gives a launcher start.
        final String open = System.getProperty("mln.open");
        final Intent launch = open == null || open.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(open));
        // Both kinds of intent go straight to the router, with no intent resolution.
        launch.setClass(RuntimeEnvironment.getApplication(), RouterActivity.class);
        final Activity screen = new AppHost().launch(launch);

        final View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(root, "  ");

        // createBitmap throws on a zero size, which a root that was never laid out would have, so
        // each side is at least 1.
        final Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Resolved against the working directory; FileOutputStream does not create target/ if it
        // is missing.
        final File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Prints every visible TextView with text, depth-first in child order, all at the same indent.
     * A view that is not VISIBLE hides its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
