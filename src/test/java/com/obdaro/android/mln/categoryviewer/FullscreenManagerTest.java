/*
 * Checks that FullscreenManager acts only for the page key last given to reset, so calls made
 * under another key leave the window alone. Resetting to a new key must undo fullscreen, move the
 * pinned view back into its old parent and clear keep-screen-on. The boolean passed to reset
 * selects the orientation: false gives unspecified and true gives portrait, as the two checks
 * show.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FullscreenManagerTest {

    @Test
    public void onlyThePageOnShowChangesTheScreenAndTheNextPageGetsItBackUndone() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The player sits in a plain FrameLayout, so the test can see it moved onto the decor view
        // and then back into this cell.
        final FrameLayout cell = new FrameLayout(activity);
        final View player = new View(activity);
        cell.addView(player);
        activity.setContentView(cell);
        final FullscreenManager manager = new FullscreenManager(activity);

        manager.reset("video", false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // A neighbouring page kept alive by the pager is ignored.
        manager.setFullscreenUiFlags("articles", true);
        manager.keepScreenOn("articles", true);
        assertFalse(manager.isFullscreen());
        // Masks the window flags down to the keep-screen-on bit; 0 means the bit is clear.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        manager.setFullscreenUiFlags("video", true);
        // Pinning moves the player under the window's decor view, which assertSame then confirms.
        manager.pinViewToDecor("video", player);
        manager.keepScreenOn("video", true);
        assertTrue(manager.isFullscreen());
        assertSame(activity.getWindow().getDecorView(), player.getParent());

        manager.reset("articles", true);
        assertFalse(manager.isFullscreen());
        assertSame(cell, player.getParent());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
