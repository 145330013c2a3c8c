/*
 * Tests the PlayerContainer made by Players, which wraps an ExoPlayer that reports events on the
 * main looper. Each prepare is followed by idling the main looper so track and state events reach
 * the container and its listeners. The tests cover caption toggling, checked against the
 * TrackSelectionArray the listener records; a mute that holds through a new prepare; and a media
 * failure that leads, after a timer, to PlayerActivity.next on the main thread unless the
 * container is destroyed first. StreamHost records the thread of each next call.
 */
package com.obdaro.android.mln.app.ui.stream.video;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The shared player reports its tracks on the main looper, so this runs under Robolectric.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayersTest {

    /**
     * Written by the listener on each track change and read by the assertions; it stays null until
     * the first onTracksChanged.
     */
    private TrackSelectionArray selections;

    @Test
    public void captionsToggleOnlyForMediaThatCarriesThem() {
        // These Players are built on the Application rather than on an activity.
        PlayerContainer container = new Players(RuntimeEnvironment.getApplication()).getPlayerContainer();
        container.addListener(new Player.DefaultEventListener() {
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                selections = trackSelections;
            }
        });

        // Preparing HLS media and idling the looper delivers its tracks to the listener.
        container.getPlayer().prepare(new HlsMediaSource(Uri.parse("http://api.example/media/live.m3u8")));
        shadowOf(getMainLooper()).idle();
        // The caption index selects the caption renderer's entry in the track selections; a null
        // entry means no caption track is selected.
        int ccIndex = container.getCcIndex();
        assertNull(selections.get(ccIndex));
        // Each toggle flips getCcOn and selects or clears the caption track, so two toggles return
        // to the start.
        container.toggleCC();
        assertTrue(container.getCcOn());
        assertNotNull(selections.get(ccIndex));
        container.toggleCC();
        assertFalse(container.getCcOn());
        assertNull(selections.get(ccIndex));

        // A new media resets the caption state; a plain MP4 has no caption track to select, and
        // the cell's caption button hides until a media with captions comes.
        View cell = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
                .inflate(R.layout.view_video_cell, null);
        // Giving the container the cell's controller lets it show or hide that cell's caption
        // button.
        container.setController(cell.findViewById(R.id.controller));
        container.getPlayer().prepare(new ExtractorMediaSource(Uri.parse("http://api.example/media/storm.mp4")));
        shadowOf(getMainLooper()).idle();
        // The MP4 has no caption track, so the index is CC_UNAVAILABLE and a toggle leaves
        // captions off.
        assertEquals(Players.Companion.getCC_UNAVAILABLE(), container.getCcIndex());
        container.toggleCC();
        assertFalse(container.getCcOn());
        assertEquals(View.GONE, cell.findViewById(R.id.closed_caption).getVisibility());
        container.getPlayer().prepare(new HlsMediaSource(Uri.parse("http://api.example/media/live.m3u8")));
        shadowOf(getMainLooper()).idle();
        // Preparing HLS media again brings the caption button back.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.closed_caption).getVisibility());
    }

    /** A stream screen that notes on which thread it is asked for the next video. */
    public static class StreamHost extends AppCompatActivity implements PlayerActivity {
        /**
         * One entry per next call: true when it ran on the main looper.
         */
        final List<Boolean> nextOnMainThread = new ArrayList<>();

        @Override
        public boolean getAutoPlay() {
            // Autoplay always reports true, so the container is allowed to move on.
            return true;
        }

        @Override
        public void setAutoPlay(boolean autoPlay) {
        }

        @Override
        public void returnToStream(String fragTag) {
        }

        @Override
        public void next() {
            nextOnMainThread.add(Looper.myLooper() == Looper.getMainLooper());
        }

        @Override
        public void previous() {
        }
    }

    @Test
    public void aMutedPlayerStaysSilentWhenItIsReadyAgain() {
        // The activity goes through setup, so it is created, started and resumed before Players
        // uses it.
        PlayerContainer container = new Players(Robolectric.buildActivity(StreamHost.class).setup().get()).getPlayerContainer();
        // Audio is enabled first, so the mute that follows is the last change before prepare.
        container.enableAudio();
        // A page that is no longer shown mutes the player; the next media it gets ready stays muted.
        container.mute();
        container.getPlayer().setPlayWhenReady(true);
        container.getPlayer().prepare(new ExtractorMediaSource(Uri.parse("http://api.example/media/storm.mp4")));
        shadowOf(getMainLooper()).idle();
        assertEquals(Player.STATE_READY, container.getPlayer().getPlaybackState());
        // A delta of 0 requires the volume to be exactly zero.
        assertEquals(0f, container.getPlayer().getVolume(), 0f);
    }

    @Test
    public void aVideoThatFailsGoesOnToTheNextOnTheMainThread() throws InterruptedException {
        StreamHost host = Robolectric.buildActivity(StreamHost.class).setup().get();
        PlayerContainer container = new Players(host).getPlayerContainer();
        // Autoplay is on and a view holder counts as attached, the state in which a failure moves
        // on to the next video.
        container.setAutoPlay(true);
        container.viewHolderAttached();
        // No data source opens rtsp, so the media fails as it loads.
        container.getPlayer().prepare(new ExtractorMediaSource(Uri.parse("rtsp://api.example/media/storm.mp4")));
        shadowOf(getMainLooper()).idle();
        // Idling once is enough for the load failure to mark the container as errored.
        assertTrue(container.getErrored());

        // The container waits 4 s (on its timer, in real time) before it moves on.
        for (int i = 0; i < 200 && host.nextOnMainThread.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // Exactly one next call is recorded, and it ran on the main thread.
        assertEquals(singletonList(true), host.nextOnMainThread);

        // A failure just before the player is destroyed moves on to nothing.
        container.getPlayer().prepare(new ExtractorMediaSource(Uri.parse("rtsp://api.example/media/outlook.mp4")));
        shadowOf(getMainLooper()).idle();
        // Destroying the container right after the failure, then waiting 4.5 s, past the 4 s
        // delay, leaves the list at its one earlier entry.
        container.destroy();
        Thread.sleep(4500);
        shadowOf(getMainLooper()).idle();
        assertEquals(singletonList(true), host.nextOnMainThread);
    }
}
