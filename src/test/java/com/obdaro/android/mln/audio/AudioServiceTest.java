/*
 * Checks that AudioService plays a playlist from the given index, passes over an entry it cannot
 * play, reports its states to a static playback watcher and stops itself after the last entry.
 * ShadowMediaPlayer is given media info only for the three playable URLs, each one second long.
 * The entry named "broken" is left without any.
 */
package com.obdaro.android.mln.audio;

import android.app.Application;
import android.os.Looper;

import com.obdaro.android.mln.audio.data.PlayableAudioEntry;
import com.obdaro.mlndata.content.ContentJson;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.google.common.collect.Lists;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioServiceTest {

    /**
     * Derives the URL from the name and uses the name as the title, so the titles the watcher sees
     * map back to playlist entries. Every entry uses the first subcategory of the sample category.
     */
    private static PlayableAudioEntry entry(String name) {
        final Subcategory subcategory = ContentJson.category(ContentJson.CATEGORY).getSubcategories().get(0);
        return new PlayableAudioEntry("http://audio.example/" + name + ".mp3", null, null, name, subcategory, new MlnNavUri("1", "2", name));
    }

    @Test
    public void aPlaylistPlaysFromTheGivenEntryOnSkippingWhatCantPlayAndStopsAfterTheLast() {
        final ArrayList<PlayableAudioEntry> playlist = Lists.newArrayList(entry("first"), entry("broken"), entry("second"), entry("third"));
        for (String playable : new String[]{"first", "second", "third"}) {
            // MediaInfo(1_000, 0) means one second of media with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://audio.example/" + playable + ".mp3"), new ShadowMediaPlayer.MediaInfo(1_000, 0));
        }
        final List<String> playing = new ArrayList<>();
        // Records only PLAYING titles and IDLE states, ignoring any other status, so the list
        // shows the order of tracks and idle moments.
        AudioService.watchPlayback(new Action1<AudioService.Playback>() {
            @Override
            public void call(AudioService.Playback playback) {
                if (playback.getStatus() == AudioService.Playback.Status.PLAYING) {
                    playing.add(playback.getEntry().getTitle());
                } else if (playback.getStatus() == AudioService.Playback.Status.IDLE) {
                    playing.add("idle");
                }
            }
        });

        // Start index 1 points at "broken". The expected list moves from idle straight to
        // "second", so that entry must produce no PLAYING event.
        final ServiceController<AudioService> service = Robolectric.buildService(AudioService.class,
                AudioService.newPlaylistIntent(RuntimeEnvironment.getApplication(), playlist, 1)).create().startCommand(0, 1);
        // Three steps of 1.1 s advance the clock 3.3 s in all, more than the two seconds that
        // "second" and "third" play, so the playlist reaches its end.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100));
        }
        assertEquals(Lists.newArrayList("idle", "second", "third", "idle"), playing);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
