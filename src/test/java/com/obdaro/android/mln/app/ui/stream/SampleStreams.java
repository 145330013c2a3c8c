package com.obdaro.android.mln.app.ui.stream;

import android.content.Context;
import android.os.Looper;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.push.ChannelRepos;
import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.channels.managers.ChannelManagerBuilder;
import com.obdaro.mlndata.channels.managers.PushManagerBuilder;
import com.obdaro.mlndata.channels.managers.TopicManagerBuilder;
import com.obdaro.mlndata.channels.topics.TopicChannels;
import com.obdaro.mlndata.channels.topics.TopicOrderingService;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.warden.SampleApp;
import com.obdaro.mlndata.push.PushService;
import com.google.common.collect.FluentIterable;
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter;
import com.squareup.picasso.OkHttp3Downloader;
import com.obdaro.android.mln.StandInApp;
import com.squareup.picasso.Picasso;

import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import rx.Observable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: streams shown as the app shows them, from the sample app on the content server
 * stand-in.
 */
final class SampleStreams {

    /** The images the cells have asked Picasso for. */
    static final List<String> REQUESTED_IMAGES = Collections.synchronizedList(new ArrayList<>());

    /**
     * Only static helpers.
     */
    private SampleStreams() {
    }

    /** The app's theme, as the stream's activity has it. */
    static Context context() {
        // Cells are inflated against this, so theme attributes resolve as they do in the activity
        // rather than against the bare application.
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    }

    static Subcategory subcategory(String id) {
        // Searches the subcategories of every category. get() throws if no subcategory has the id.
        return FluentIterable.from(SampleApp.warden().getCategories()).transformAndConcat(Categories.TO_SUBCATS)
                .firstMatch(s -> s.getId().equals(id)).get();
    }

    /** The sample app's push channels, with no weather channel known yet. */
    static PushManager pushManager() {
        Context context = RuntimeEnvironment.getApplication();
        ChannelRepos repos = new ChannelRepos("YOUR_APP_ID");
        // The weather lookup always returns an empty Observable, so no weather channel is found.
        // Blocks until the manager is built.
        return PushManagerBuilder.create(repos.stateRepo(context), PushService.NO_OP,
                new TopicManagerBuilder.Config(repos.topicRepo(context), repos.userTopicRepo(context),
                        TopicChannels.fromContent(SampleApp.warden()), TopicOrderingService.CONTENT_ORDER),
                new ChannelManagerBuilder.Config<>(repos.weatherRepo(context), id -> Observable.empty()))
                .toBlocking().value();
    }

    /** Each cell of the adapter, created and bound as a list shows it. */
    static List<RecyclerView.ViewHolder> render(StreamDataListAdapter adapter) {
        return render(adapter, context());
    }

    /** The same, on the given screen. */
    static List<RecyclerView.ViewHolder> render(StreamDataListAdapter adapter, Context screen) {
        // Replaced on every render, so each render loads through a fresh Picasso bound to the
        // current server port.
        usePicasso();
        // Never attached; it only gives inflation a parent for layout params.
        ViewGroup parent = new FrameLayout(screen);
        List<RecyclerView.ViewHolder> holders = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder for every position with no recycling, so each item keeps its own bound
            // cell.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            holders.add(holder);
        }
        return holders;
    }

    /** Picasso as the app sets it up, loading from the content server and noting each image asked for. */
    private static void usePicasso() {
        // Picasso.setSingletonInstance throws once a singleton is set, so the previous one is
        // cleared first.
        StandInApp.clearPicasso();
        Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication())
                .downloader(new OkHttp3Downloader(new OkHttpClient.Builder()
                        .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", SampleApp.server().getPort())))
                        .build()))
                .requestTransformer(request -> {
                    // Records the URI and leaves the request unchanged. This list is static and
                    // never cleared, so tests check it with containsAll.
                    REQUESTED_IMAGES.add(request.uri.toString());
                    return request;
                })
                .build());
    }

    /** Runs the main thread's work until the condition holds, for up to ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, 10 seconds in all. A condition that already holds returns
        // at once without idling the looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The texts of the view's shown text views, in layout order, leaving out empty ones. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden or gone view drops its whole subtree, children included. Only this view and its
        // children are checked, not its parents.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Depth-first: a view's own text comes before its children's texts.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
