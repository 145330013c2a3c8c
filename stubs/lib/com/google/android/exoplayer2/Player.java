/**
 * Stand-in for ExoPlayer 2.7 Player (no served version has the API this app calls): the playback
 * states, the event listener the app implements, and what a player's controls use.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
    /** No media is prepared, or it failed. */
    int STATE_IDLE = 1;
    /** The media is being loaded and can't play yet. */
    int STATE_BUFFERING = 2;
    /** The media can play from the current position. */
    int STATE_READY = 3;
    /** Playback reached the end of the media. */
    int STATE_ENDED = 4;

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    /**
     * ExoPlayer's listener also hears of timeline, loading, repeat, shuffle, seek and position
     * discontinuity events.
     */
    interface EventListener {
        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);

        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
    }

    /** An EventListener that ignores every event; subclasses override the ones they need. */
    abstract class DefaultEventListener implements EventListener {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }
    }
}
