/**
 * Stand-in for ExoPlayer 2.7 DefaultRenderersFactory (no served version has the API this app
 * calls). It names the player's renderers, in ExoPlayer's order: video, audio, text. Nothing is
 * decoded, so there are no DRM sessions or extension renderers to choose.
 */
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {

    /**
     * @param drmSessionManager ignored; the app passes null (no DRM)
     * @param extensionRendererMode ignored; there are no extension renderers
     */
    public DefaultRenderersFactory(Context context, Object drmSessionManager, int extensionRendererMode) {
    }

    /** The track type each renderer plays, by renderer index. */
    int[] rendererTrackTypes() {
        return new int[] {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};
    }
}
