/*
 * Launches the fullscreen video viewer on the second video of a subcategory and checks its
 * playlist by moving the main looper's clock forward. A countdown appears as a video ends and the
 * next video then takes over. The last video ends with an end-of-playlist message, and the
 * previous button goes back to the earlier video. Before each test the user is recorded as
 * onboarded in shared preferences.
 */
package com.obdaro.android.mln.video;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.content.uri.MlnNavUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class FullscreenVideoViewerTest {

    private final AppHost host = new AppHost();

    @Before
    public void onboarded() {
        Persistence.setUserHasOnboarded(MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()), true);
    }

    /**
     * Moves the paused main looper's clock forward by the given time and runs the tasks that fall
     * due, so playback time passes at once.
     */
    private static void run(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void theViewerPlaysTheVideosInOrderFromTheArticle() throws Exception {
        // The second of the Videos subcategory's three videos (95, 240 and 120 s long).
        FullscreenVideoViewerActivity viewer = (FullscreenVideoViewerActivity) host.launch(MlnUriIntents.forVideoViewer(
                RuntimeEnvironment.getApplication(), new MlnNavUri("2", "21", "video-2")));
        TextView title = viewer.findViewById(R.id.title);
        TextView countdown = viewer.findViewById(R.id.next_countdown);
        // Polls until the title is filled in, idling the main looper and sleeping real time so
        // results from other threads can be posted; after 500 tries of 20 ms (about 10 s) it stops
        // and leaves the failure to the assertion.
        for (int i = 0; i < 500 && title.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("Council meeting highlights", title.getText().toString());

        // 241 s is one second past the end of the 240 s video, and the countdown is visible there;
        // four seconds later the third video has started and the countdown is gone.
        run(Duration.ofSeconds(241));
        assertEquals(View.VISIBLE, countdown.getVisibility());
        run(Duration.ofSeconds(4));
        assertEquals("Weekend weather outlook", title.getText().toString());
        assertEquals(View.GONE, countdown.getVisibility());

        // 125 s covers the third video's 120 s, after which the countdown view holds the
        // end-of-playlist text.
        run(Duration.ofSeconds(125));
        assertEquals(viewer.getString(R.string.end_of_playlist), countdown.getText().toString());
        viewer.findViewById(R.id.previous).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Council meeting highlights", title.getText().toString());
    }
}
