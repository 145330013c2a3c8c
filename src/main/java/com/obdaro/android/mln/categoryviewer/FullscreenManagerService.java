package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.exoplayer2.Player;

import java.lang.ref.WeakReference;

/**
 * Fullscreen, orientation and screen-on control that a screen offers its pages. Each call names
 * the subcategory of the page making it; see {@link FullscreenManager} for which calls are taken.
 * Pages find the service through their context's {@code getSystemService(Util.SERVICE_NAME)}.
 */
public interface FullscreenManagerService {

    /**
     * The current configuration's orientation, e.g. {@link android.content.res.Configuration#ORIENTATION_LANDSCAPE}.
     */
    int getOrientation();

    /**
     * Whether the fullscreen flags are applied, whichever page asked for them.
     */
    boolean isFullscreen();

    /**
     * Hides (or brings back) the status and navigation bars.
     */
    void setFullscreenUiFlags(String subcatId, boolean fullscreen);

    /**
     * Moves the view out of its parent onto the window's decor, over everything else, until
     * {@link #clearPinnedDecorView} puts it back.
     */
    void pinViewToDecor(String subcatId, View view);

    /**
     * Puts the pinned view back into its old parent, at its old position.
     */
    void clearPinnedDecorView(String subcatId);

    /**
     * Lets the device's rotation turn the screen.
     */
    void useRotationSensors(String subcatId);

    /**
     * Holds the screen in portrait until the device itself is turned to portrait; after that the
     * page's usual orientation rule applies again.
     */
    void forcePortraitTillRotate(String subcatId);

    /**
     * Sets or clears the window's keep-screen-on flag.
     */
    void keepScreenOn(String subcatId, boolean keepOn);

    /**
     * A page that may turn with the device.
     */
    interface Client {
        /**
         * Pages that don't implement this never turn with the device.
         */
        boolean isRotationAllowed();
    }

    final class Util {
        public static final String SERVICE_NAME = FullscreenManagerService.class.getName();

        private Util() {
        }

        @Nullable
        public static FullscreenManagerService getService(Context context) {
            final Object service = context.getSystemService(SERVICE_NAME);
            // Null when the context offers no such service.
            return service instanceof FullscreenManagerService ? (FullscreenManagerService) service : null;
        }

        public static boolean allowsRotation(Fragment fragment) {
            // A fragment not implementing Client is never allowed to rotate.
            return fragment instanceof Client && ((Client) fragment).isRotationAllowed();
        }

        /**
         * A player listener that keeps the screen on while the player plays (or buffers to play),
         * for the given subcategory's page.
         */
        public static Player.EventListener getWakeScreenOnPlayListener(Context context, final String subcatId) {
            // Held weakly so the player keeping this listener doesn't keep the context alive; once
            // it is collected, events are ignored.
            final WeakReference<Context> wContext = new WeakReference<>(context);
            return new Player.DefaultEventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    final Context context = wContext.get();
                    final FullscreenManagerService service = context == null ? null : getService(context);
                    if (service != null) {
                        // Every state change resends the flag, so pausing, ending or going idle
                        // lets the screen turn off again.
                        service.keepScreenOn(subcatId, playWhenReady
                                && (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING));
                    }
                }
            };
        }
    }
}
