package com.obdaro.android.mln.audio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.audio.data.PlayableAudioEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

/**
 * Plays a playlist of audio entries with the platform MediaPlayer, one after the other, from the
 * entry it is started on; an entry that can't be played is skipped. It stops itself after the last
 * entry or when told to stop. What it plays is published through {@link #watchPlayback}, for the
 * audio controls of the app's screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Prefixed with the class name so these actions and extras can't match another component's.
     */
    static final String ACTION_PLAY = AudioService.class.getName() + ".PLAY";
    static final String ACTION_TOGGLE = AudioService.class.getName() + ".TOGGLE";
    static final String ACTION_STOP = AudioService.class.getName() + ".STOP";
    static final String EXTRA_PLAYLIST = AudioService.class.getName() + ".PLAYLIST";
    static final String EXTRA_INDEX = AudioService.class.getName() + ".INDEX";

    /**
     * What the service is doing, and with which entry.
     */
    public static final class Playback {
        public enum Status {IDLE, PREPARING, PLAYING, PAUSED}

        static final Playback IDLE = new Playback(Status.IDLE, null);

        private final Status status;
        @Nullable
        private final PlayableAudioEntry entry;

        Playback(Status status, @Nullable PlayableAudioEntry entry) {
            this.status = status;
            this.entry = entry;
        }

        public Status getStatus() {
            return status;
        }

        /**
         * Null while idle.
         */
        @Nullable
        public PlayableAudioEntry getEntry() {
            return entry;
        }
    }

    /**
     * Static and behaviour-backed: a new watcher gets the last playback at once, and the value
     * outlives any one service instance, reading IDLE while none runs.
     */
    private static final BehaviorSubject<Playback> PLAYBACK = BehaviorSubject.create(Playback.IDLE);

    private List<PlayableAudioEntry> playlist = Collections.emptyList();
    /**
     * Position in the playlist of the entry the player holds; valid while player is non-null.
     */
    private int index;
    @Nullable
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; toggles before that are ignored.
     */
    private boolean prepared;

    public static Intent newPlaylistIntent(Context context, ArrayList<PlayableAudioEntry> playlist, int index) {
        return new Intent(context, AudioService.class)
                .setAction(ACTION_PLAY)
                .putExtra(EXTRA_PLAYLIST, playlist)
                .putExtra(EXTRA_INDEX, index);
    }

    /**
     * Pauses the playing entry, or plays on the paused one.
     */
    public static Intent newToggleIntent(Context context) {
        return new Intent(context, AudioService.class).setAction(ACTION_TOGGLE);
    }

    public static Intent newStopIntent(Context context) {
        return new Intent(context, AudioService.class).setAction(ACTION_STOP);
    }

    /**
     * Tells the listener, on the main thread, the current playback and then each change until the
     * returned subscription is unsubscribed; idle while the service isn't running.
     */
    public static Subscription watchPlayback(Action1<Playback> listener) {
        return PLAYBACK.observeOn(AndroidSchedulers.mainThread()).subscribe(listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // A null intent counts as carrying no action.
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            final List<PlayableAudioEntry> entries = (List<PlayableAudioEntry>) intent.getSerializableExtra(EXTRA_PLAYLIST);
            // A missing playlist becomes empty, so play() finds nothing and the service stops.
            playlist = entries == null ? Collections.<PlayableAudioEntry>emptyList() : new ArrayList<>(entries);
            // A negative index starts at the first entry; one past the end plays nothing and
            // stops.
            play(Math.max(0, intent.getIntExtra(EXTRA_INDEX, 0)));
        } else if (ACTION_TOGGLE.equals(action)) {
            toggle();
        } else if (ACTION_STOP.equals(action)) {
            releasePlayer();
        }
        // With nothing to play, a started service has nothing to do.
        if (player == null) {
            stopPlaying();
        }
        // Not recreated after being killed: the playlist lives only in memory.
        return START_NOT_STICKY;
    }

    @SuppressWarnings("deprecation")
    private void play(int position) {
        // Only one MediaPlayer at a time: the previous one is released before the next is built.
        releasePlayer();
        // Entries that can't be set up are skipped; past the end there is nothing left to play.
        for (index = position; index < playlist.size(); index++) {
            final PlayableAudioEntry entry = playlist.get(index);
            final MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setDataSource(entry.getAudioUrl());
                // Playback starts in onPrepared; until then watchers see PREPARING.
                mediaPlayer.prepareAsync();
                player = mediaPlayer;
                PLAYBACK.onNext(new Playback(Playback.Status.PREPARING, entry));
                return;
            } catch (IOException | RuntimeException e) {
                Timber.w(e, "Unable to play %s", entry);
                // The failed player is released before the next entry is tried, so none is left
                // behind.
                mediaPlayer.release();
            }
        }
        stopPlaying();
    }

    private void stopPlaying() {
        releasePlayer();
        PLAYBACK.onNext(Playback.IDLE);
        stopSelf();
    }

    private void toggle() {
        if (player == null || !prepared) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
            // Non-null player means index points at the entry it holds.
            PLAYBACK.onNext(new Playback(Playback.Status.PAUSED, playlist.get(index)));
        } else {
            player.start();
            PLAYBACK.onNext(new Playback(Playback.Status.PLAYING, playlist.get(index)));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        mediaPlayer.start();
        PLAYBACK.onNext(new Playback(Playback.Status.PLAYING, playlist.get(index)));
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Moves on to the next entry; after the last one play() stops the service.
        play(index + 1);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Timber.w("Playback of %s failed (%d, %d)", playlist.get(index), what, extra);
        play(index + 1);
        // True marks the error as handled, so MediaPlayer doesn't also call onCompletion, which
        // would skip a second entry.
        return true;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Watchers otherwise keep showing the last entry after the system stops the service.
        PLAYBACK.onNext(Playback.IDLE);
        super.onDestroy();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player.
        prepared = false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only started through intents, never bound.
        return null;
    }
}
