/**
 * Stand-in for ExoPlayer 2.7 SimpleExoPlayer (no served version has the API this app calls): a
 * player that loads and decodes nothing but keeps its state honestly. prepare() buffers; then, on
 * the main looper, the player takes the media's tracks and duration and is ready, or fails when no
 * data source could open the media. While ready and playWhenReady, the position advances with the
 * main looper's clock (SystemClock.uptimeMillis) up to a known duration, where playback ends.
 * Listeners hear of each change as it happens.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    /**
     * Always the main looper; ExoPlayer uses the creating thread's looper, if it has one.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int[] rendererTrackTypes;
    private final MappingTrackSelector trackSelector;
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Never notified here; ExoPlayer reports video size, first frame and cues to these.
     */
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final List<TextOutput> textOutputs = new CopyOnWriteArrayList<>();
    private final Runnable loadAction = new Runnable() {
        @Override
        public void run() {
            load();
        }
    };
    private final Runnable endAction = new Runnable() {
        @Override
        public void run() {
            settlePosition();
            positionMs = durationMs;
            setPlaybackState(STATE_ENDED);
        }
    };

    private MediaSource mediaSource;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private long durationMs = C.TIME_UNSET;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1f;
    /** The position at positionUptimeMs. */
    private long positionMs;
    private long positionUptimeMs;
    private TextureView videoTextureView;

    protected SimpleExoPlayer(DefaultRenderersFactory renderersFactory, MappingTrackSelector trackSelector) {
        this.rendererTrackTypes = renderersFactory.rendererTrackTypes();
        this.trackSelector = trackSelector;
        trackSelector.init(new Runnable() {
            @Override
            public void run() {
                if (trackGroups.length > 0) {
                    selectTracks();
                }
            }
        });
    }

    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    /**
     * @param resetPosition start from 0 rather than the current position
     * @param resetState forget the previous media's tracks and duration at once
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        handler.removeCallbacks(loadAction);
        this.mediaSource = mediaSource;
        settlePosition();
        if (resetPosition) {
            positionMs = 0;
        }
        if (resetState) {
            durationMs = C.TIME_UNSET;
            if (trackGroups.length > 0) {
                trackGroups = TrackGroupArray.EMPTY;
                notifyTracksChanged(new TrackSelectionArray());
            }
        }
        setPlaybackState(STATE_BUFFERING);
        handler.post(loadAction);
    }

    private void load() {
        try {
            trackGroups = mediaSource.getTrackGroups();
        } catch (IOException e) {
            mediaSource = null;
            ExoPlaybackException error = ExoPlaybackException.createForSource(e);
            for (Player.EventListener listener : listeners) {
                listener.onPlayerError(error);
            }
            setPlaybackState(STATE_IDLE);
            return;
        }
        durationMs = mediaSource.getDurationMs();
        selectTracks();
        if (durationMs != C.TIME_UNSET) {
            positionMs = Math.min(positionMs, durationMs);
        }
        setPlaybackState(positionMs == durationMs ? STATE_ENDED : STATE_READY);
    }

    private void selectTracks() {
        notifyTracksChanged(trackSelector.selectTracks(rendererTrackTypes, trackGroups));
    }

    private void notifyTracksChanged(TrackSelectionArray trackSelections) {
        for (Player.EventListener listener : listeners) {
            listener.onTracksChanged(trackGroups, trackSelections);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        settlePosition();
        this.playWhenReady = playWhenReady;
        notifyStateChanged();
    }

    public int getPlaybackState() {
        return playbackState;
    }

    private void setPlaybackState(int playbackState) {
        if (this.playbackState == playbackState) {
            return;
        }
        settlePosition();
        this.playbackState = playbackState;
        notifyStateChanged();
    }

    private void notifyStateChanged() {
        scheduleEnd();
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    /** Unknown (C.TIME_UNSET) until the media is loaded, and for media that doesn't say. */
    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        if (!isPlaying()) {
            return positionMs;
        }
        long position = positionMs + SystemClock.uptimeMillis() - positionUptimeMs;
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    /** Clamped to the media; seeking a loaded media to its end ends playback, and back from it resumes. */
    public void seekTo(long positionMs) {
        settlePosition();
        this.positionMs = Math.max(0, durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
        if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
            setPlaybackState(this.positionMs == durationMs ? STATE_ENDED : STATE_READY);
        }
        scheduleEnd();
    }

    private boolean isPlaying() {
        return playWhenReady && playbackState == STATE_READY;
    }

    /** Fixes the position as of now, before anything that changes how it advances. */
    private void settlePosition() {
        positionMs = getCurrentPosition();
        positionUptimeMs = SystemClock.uptimeMillis();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endAction);
        if (isPlaying() && durationMs != C.TIME_UNSET) {
            handler.postDelayed(endAction, durationMs - positionMs);
        }
    }

    /** Stops loading and playing; prepare() starts again. */
    public void stop() {
        handler.removeCallbacks(loadAction);
        mediaSource = null;
        setPlaybackState(STATE_IDLE);
    }

    /** Stops everything for good: no listener hears from this player again. */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        videoListeners.clear();
        textOutputs.clear();
        settlePosition();
        playbackState = STATE_IDLE;
        mediaSource = null;
        videoTextureView = null;
    }

    public int getRendererType(int index) {
        return rendererTrackTypes[index];
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Only stored; ExoPlayer also applies it to the audio renderers.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }

    public void addTextOutput(TextOutput output) {
        textOutputs.add(output);
    }

    public void removeTextOutput(TextOutput output) {
        textOutputs.remove(output);
    }

    /**
     * Only kept; ExoPlayer also renders the video onto this view's surface.
     */
    public void setVideoTextureView(TextureView textureView) {
        videoTextureView = textureView;
    }

    public void clearVideoTextureView(TextureView textureView) {
        if (textureView == videoTextureView) {
            videoTextureView = null;
        }
    }

    public void clearVideoSurface() {
        videoTextureView = null;
    }
}
