/*
 * Opens VideoStreamActivity as a link does and checks the stream's cells, which video holds the
 * player, next and previous, moving on when a video ends, cell rebinding, the fullscreen fragment
 * and its captions. openStream polls in real time until the stream fragment names a video, and
 * after that run advances the main looper's clock with idleFor, so a 95 s video can end in
 * simulated time. The helpers find the RecyclerView inside the fragment's view and read the
 * VideoData from its adapter's cells. Each test gets its own AppHost.
 */
package com.obdaro.android.mln.app.ui.stream.video;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder;
import com.obdaro.android.mln.app.ui.stream.video.activities.VideoStreamActivity;
import com.obdaro.android.mln.app.ui.stream.video.fragments.FullscreenVideoFragment;
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.google.android.exoplayer2.Player;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The sample app's Watch & Listen category (2) has the video subcategory Videos (21), whose three
// videos run 95, 240 and 120 s, newest first.
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class VideoStreamTest {

    private final AppHost host = new AppHost();

    @Before
    public void onboarded() {
        // Onboarding is marked done before any launch so the stream opens directly.
        Persistence.setUserHasOnboarded(MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()), true);
    }

    /** Opens the stream as a link does, and waits until the player is in a cell. */
    private VideoStreamActivity openStream() throws InterruptedException {
        VideoStreamActivity stream = (VideoStreamActivity) host.launch(MlnUriIntents.forVideoStream(
                RuntimeEnvironment.getApplication(), new MlnNavUri("2", "21")));
        // At most 500 passes of 20 ms, 10 s in real time; each pass idles the looper, and the loop
        // stops once the fragment reports a video title.
        for (int i = 0; i < 500 && stream.streamFrag.getVideoTitle() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more second of looper time lets the player settle into its cell.
        run(Duration.ofSeconds(1));
        return stream;
    }

    private static void run(Duration time) {
        // idleFor moves the looper's clock forward and runs each task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static PlayerContainer player(VideoStreamActivity stream) {
        return stream.streamFrag.getPlayerContainer();
    }

    /**
     * Depth-first search that returns the first RecyclerView in child order, or null when the tree
     * has none.
     */
    private static RecyclerView list(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Cells of other data types are skipped, so the list holds only the videos in stream order.
     */
    private static List<VideoData> videos(VideoStreamActivity stream) {
        StreamDataListAdapter adapter = (StreamDataListAdapter) list(stream.streamFrag.getView()).getAdapter();
        List<VideoData> videos = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getCell(i).getData() instanceof VideoData) {
                videos.add((VideoData) adapter.getCell(i).getData());
            }
        }
        return videos;
    }

    @Test
    public void theStreamListsTheVideosAndGivesThePlayerToTheFirst() throws Exception {
        VideoStreamActivity stream = openStream();
        List<String> titles = new ArrayList<>();
        for (VideoData video : videos(stream)) {
            titles.add(video.getTitle());
        }
        assertEquals(Arrays.asList("Storm damage from above", "Council meeting highlights", "Weekend weather outlook"), titles);
        assertEquals("Storm damage from above", stream.streamFrag.getVideoTitle());
        // Autoplay is on by default: the first video plays.
        assertTrue(player(stream).getPlayer().getPlayWhenReady());
        // Duration is in milliseconds: 95_000 is the first video's 95 s.
        assertEquals(95_000, player(stream).getPlayer().getDuration());
    }

    @Test
    public void aVideoCellBoundAgainShowsTheNextVideosDescriptionAndShareButton() throws Exception {
        VideoStreamActivity stream = openStream();
        VideoData storm = videos(stream).get(0);
        List<StreamAdapter.Extension<?>> extensions = new ArrayList<>();
        // The raw-typed extensions are copied into a List<StreamAdapter.Extension<?>> for the
        // adapter constructor.
        for (StreamAdapter.Extension extension : new StreamExtensionBuilder().videoCell().createExtensions()) {
            extensions.add(extension);
        }
        // This adapter is separate from the stream's and holds only the video cell extension, so
        // each item becomes a video cell.
        StreamDataListAdapter adapter = new StreamDataListAdapter(extensions);
        // A video with no description and nothing to share, then, in the same cell, one with both.
        adapter.setData(Arrays.asList(new VideoData("video-0", null, "Untitled clip", "", null, null, null, null, null, null, null), storm));
        // One view holder is created for item 0's view type and then bound to both items in turn,
        // as a recycled cell would be.
        RecyclerView.ViewHolder cell = adapter.createViewHolder(new FrameLayout(stream), adapter.getItemViewType(0));
        adapter.bindViewHolder(cell, 0);
        // The first video has no description, so its content area is GONE.
        assertEquals(View.GONE, cell.itemView.findViewById(R.id.content).getVisibility());
        adapter.bindViewHolder(cell, 1);

        // This confirms that item 1 is the storm video, which has a description and can be shared.
        assertEquals("Storm damage from above", storm.getTitle());
        assertEquals(View.VISIBLE, cell.itemView.findViewById(R.id.content).getVisibility());
        assertEquals(View.VISIBLE, cell.itemView.findViewById(R.id.share).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThePlayerAndAnEndedVideoGoesOnToTheNext() throws Exception {
        VideoStreamActivity stream = openStream();
        // After next, three seconds of looper time let the player move to the second cell.
        stream.next();
        run(Duration.ofSeconds(3));
        assertEquals("Council meeting highlights", stream.streamFrag.getVideoTitle());
        stream.previous();
        run(Duration.ofSeconds(3));
        assertEquals("Storm damage from above", stream.streamFrag.getVideoTitle());

        // 100 s of looper time passes the first video's 95 s, so autoplay moves the player to the
        // second video, whose duration is 240_000 ms.
        run(Duration.ofSeconds(100));
        assertEquals("Council meeting highlights", stream.streamFrag.getVideoTitle());
        assertEquals(240_000, player(stream).getPlayer().getDuration());
    }

    @Test
    public void fullscreenShowsTheVideoOverTheStreamAndBackReturnsToIt() throws Exception {
        VideoStreamActivity stream = openStream();
        // Idling after the menu click runs the fragment transaction that adds the fullscreen
        // fragment.
        shadowOf(stream).clickMenuItem(R.id.fullscreen_button);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fullscreen = stream.getSupportFragmentManager().findFragmentByTag(PlayerActivity.Companion.getVIDEO_TAG());
        assertTrue(fullscreen instanceof FullscreenVideoFragment);
        // The fullscreen view sits in R.id.container, over the stream.
        assertEquals(R.id.container, ((View) fullscreen.getView().getParent()).getId());
        assertEquals("Storm damage from above",
                ((TextView) fullscreen.getView().findViewById(R.id.title)).getText().toString());
        assertTrue(player(stream).getPlayer().getPlayWhenReady());

        // Back removes the fullscreen fragment instead of finishing the activity, and the same
        // video stays current.
        stream.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(stream.getSupportFragmentManager().findFragmentByTag(PlayerActivity.Companion.getVIDEO_TAG()));
        assertFalse(stream.isFinishing());
        assertEquals("Storm damage from above", stream.streamFrag.getVideoTitle());
    }

    /**
     * Opens fullscreen and returns the view of the fragment found under the video tag.
     */
    private static View fullscreenView(VideoStreamActivity stream) {
        shadowOf(stream).clickMenuItem(R.id.fullscreen_button);
        shadowOf(Looper.getMainLooper()).idle();
        return stream.getSupportFragmentManager().findFragmentByTag(PlayerActivity.Companion.getVIDEO_TAG()).getView();
    }

    @Test
    public void inFullscreenTheNextVideosCaptionsCanBeTurnedOn() throws Exception {
        VideoStreamActivity stream = openStream();
        View fullscreen = fullscreenView(stream);
        View captions = fullscreen.findViewById(R.id.closed_caption);
        // The first video, an MP4, has no captions; the second is HLS with a caption track.
        assertEquals(View.GONE, captions.getVisibility());
        // The fullscreen next button moves the player just as stream.next does.
        fullscreen.findViewById(R.id.next).performClick();
        run(Duration.ofSeconds(3));
        assertEquals("Council meeting highlights", ((TextView) fullscreen.findViewById(R.id.title)).getText().toString());

        // The second video is HLS with a caption track, so the button shows and a click turns
        // captions on.
        assertEquals(View.VISIBLE, captions.getVisibility());
        captions.performClick();
        assertTrue(player(stream).getCcOn());
    }

    @Test
    public void aClosedFullscreenNoLongerFollowsThePlayer() throws Exception {
        // With autoplay off, nothing moves the player on after the video ends.
        Persistence.setAutoPlay(MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()), false);
        VideoStreamActivity stream = openStream();
        // The view is kept after its fragment is closed, so the test can check what it still
        // receives.
        View fullscreen = fullscreenView(stream);
        stream.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // Played in its cell to the end (no autoplay moves on), the video no longer reaches the
        // closed fullscreen's "play again".
        player(stream).getPlayer().setPlayWhenReady(true);
        // 100 s of looper time passes the 95 s video's end.
        run(Duration.ofSeconds(100));
        assertEquals(Player.STATE_ENDED, player(stream).getPlayer().getPlaybackState());
        // Any visibility except VISIBLE passes, because the closed view must simply not offer to
        // play again.
        assertFalse(fullscreen.findViewById(R.id.play_again).getVisibility() == View.VISIBLE);
    }
}
