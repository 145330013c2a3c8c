package com.obdaro.android.mln.categoryviewer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.support.annotation.Nullable;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * The {@link FullscreenManagerService} of a screen. After {@link #reset} names the page on show,
 * only that page's calls are taken, so a page kept alive beside it in a pager can't change the
 * screen; before any reset every page's calls are taken. A reset also undoes what the previous page
 * set (fullscreen, a pinned view, screen-on) and applies the new page's orientation rule: portrait
 * when locked, otherwise as the device is turned.
 */
public class FullscreenManager implements FullscreenManagerService {

    /**
     * Sticky immersive: the bars hide again after a swipe shows them, and the layout spans the
     * whole screen.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN;

    /**
     * Device angles within this many degrees of upright count as portrait.
     */
    private static final int UPRIGHT_TOLERANCE = 30;

    @Nullable
    private Activity activity;
    /**
     * Null until the first reset, when every page's calls are taken.
     */
    @Nullable
    private String activeSubcatId;
    private boolean lockPortrait;
    private boolean fullscreen;
    /**
     * The decor's visibility before going fullscreen, put back when leaving it.
     */
    private int savedUiVisibility;

    @Nullable
    private View pinnedView;
    @Nullable
    private ViewGroup pinnedParent;
    /**
     * Where the pinned view sat in its old parent, and with which params, so unpin can restore it.
     */
    private int pinnedIndex;
    @Nullable
    private ViewGroup.LayoutParams pinnedParams;

    private boolean waitingForPortrait;
    @Nullable
    private OrientationEventListener rotationWatcher;

    public FullscreenManager(Activity activity) {
        this.activity = activity;
    }

    private boolean accepts(String subcatId) {
        // False for every call once clear() has dropped the activity.
        return activity != null && (activeSubcatId == null || activeSubcatId.equals(subcatId));
    }

    @Override
    public int getOrientation() {
        return activity == null
                ? Configuration.ORIENTATION_UNDEFINED
                : activity.getResources().getConfiguration().orientation;
    }

    @Override
    public boolean isFullscreen() {
        return fullscreen;
    }

    @Override
    public void setFullscreenUiFlags(String subcatId, boolean fullscreen) {
        if (accepts(subcatId)) {
            applyFullscreen(fullscreen);
        }
    }

    @Override
    public void pinViewToDecor(String subcatId, View view) {
        // Pinning the pinned view again does nothing; otherwise the previous one goes back first,
        // so at most one view is pinned.
        if (!accepts(subcatId) || view == pinnedView) {
            return;
        }
        unpin();
        final ViewGroup parent = (ViewGroup) view.getParent();
        // A view without a parent is only added to the decor; unpin then just removes it.
        if (parent != null) {
            pinnedParent = parent;
            pinnedIndex = parent.indexOfChild(view);
            pinnedParams = view.getLayoutParams();
            parent.removeView(view);
        }
        pinnedView = view;
        decor().addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void clearPinnedDecorView(String subcatId) {
        if (accepts(subcatId)) {
            unpin();
        }
    }

    @Override
    public void useRotationSensors(String subcatId) {
        if (accepts(subcatId)) {
            // Ends a pending portrait wait, so the watcher can't later replace the sensor
            // orientation with the page's rule.
            stopWaitingForPortrait();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    @Override
    public void forcePortraitTillRotate(String subcatId) {
        if (!accepts(subcatId)) {
            return;
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Set before the watcher starts; readings are ignored while it is false.
        waitingForPortrait = true;
        watchRotation();
    }

    @Override
    public void keepScreenOn(String subcatId, boolean keepOn) {
        if (!accepts(subcatId)) {
            return;
        }
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Called when the screen starts again: a wait for the device to turn upright goes on.
     */
    public void restart() {
        // Only resumes a wait still pending; stop() left the flag as it was.
        if (activity != null && waitingForPortrait) {
            watchRotation();
        }
    }

    /**
     * Called when the screen stops: the rotation sensor is let go.
     */
    public void stop() {
        if (rotationWatcher != null) {
            // Disabled but kept, with waitingForPortrait unchanged, so restart() can resume the
            // wait.
            rotationWatcher.disable();
        }
    }

    /**
     * Undoes everything and lets go of the activity; later calls do nothing.
     */
    public void clear() {
        if (activity == null) {
            return;
        }
        // Runs before the activity is dropped, since undoing the page state needs its window.
        undoPageState();
        rotationWatcher = null;
        activity = null;
    }

    /**
     * Hands the screen to the given subcategory's page.
     */
    public void reset(String subcatId, boolean lockPortrait) {
        if (activity == null) {
            return;
        }
        // The previous page's state is undone before the new page is named, whatever that page
        // left behind.
        undoPageState();
        activeSubcatId = subcatId;
        this.lockPortrait = lockPortrait;
        // Portrait when locked; otherwise unspecified, leaving the orientation to the system.
        activity.setRequestedOrientation(pageOrientation());
    }

    private int pageOrientation() {
        return lockPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    private void undoPageState() {
        stopWaitingForPortrait();
        unpin();
        applyFullscreen(false);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private ViewGroup decor() {
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    private void applyFullscreen(boolean fullscreen) {
        // Repeated calls do nothing, so a second fullscreen call can't save the immersive flags as
        // the visibility to restore.
        if (fullscreen == this.fullscreen) {
            return;
        }
        final View decor = activity.getWindow().getDecorView();
        if (fullscreen) {
            savedUiVisibility = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(IMMERSIVE_FLAGS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            decor.setSystemUiVisibility(savedUiVisibility);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        this.fullscreen = fullscreen;
    }

    private void unpin() {
        final View view = pinnedView;
        if (view == null) {
            return;
        }
        decor().removeView(view);
        if (pinnedParent != null) {
            // Clamped because the parent may have lost children meanwhile: saved index 3 with 2
            // children left adds the view at 2, the end.
            pinnedParent.addView(view, Math.min(pinnedIndex, pinnedParent.getChildCount()), pinnedParams);
        }
        pinnedView = null;
        pinnedParent = null;
        pinnedParams = null;
    }

    private void watchRotation() {
        // One listener, built once, serves every wait for this activity.
        if (rotationWatcher == null) {
            rotationWatcher = new OrientationEventListener(activity) {
                @Override
                public void onOrientationChanged(int degrees) {
                    // Readings can still arrive after the wait ended or after clear(); those
                    // change nothing.
                    if (degrees == ORIENTATION_UNKNOWN || !waitingForPortrait || activity == null) {
                        return;
                    }
                    // With a tolerance of 30, readings of 0 to 30 or 330 to 359 degrees count as
                    // upright.
                    if (degrees <= UPRIGHT_TOLERANCE || degrees >= 360 - UPRIGHT_TOLERANCE) {
                        stopWaitingForPortrait();
                        activity.setRequestedOrientation(pageOrientation());
                    }
                }
            };
        }
        // Without an orientation sensor there is no turn to wait for: portrait holds until the
        // next reset or rotation request.
        if (rotationWatcher.canDetectOrientation()) {
            rotationWatcher.enable();
        }
    }

    private void stopWaitingForPortrait() {
        // The watcher is kept for the next wait, only disabled.
        waitingForPortrait = false;
        if (rotationWatcher != null) {
            rotationWatcher.disable();
        }
    }
}
