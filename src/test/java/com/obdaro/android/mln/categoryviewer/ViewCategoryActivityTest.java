/*
 * Drives ViewCategoryActivity under Robolectric after a full app load. Before each test the user
 * is marked onboarded and AppLoadingActivity is launched through the shared AppHost, and each test
 * then opens a category URI. The page helper selects a pager position and takes the fragment the
 * adapter holds there, and find walks a view tree for a widget to check or click. Assertions cover
 * the tabs and page kinds, the article list and the reader it opens, a web page's URL and links,
 * and the radio page together with AudioService and the screen's audio controls.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.app.fragment.TrafficFragment;
import com.obdaro.android.mln.app.fragment.WeatherForecastFragment;
import com.obdaro.android.mln.app.ui.stream.content.ContentStreamData;
import com.obdaro.android.mln.app.ui.stream.gallery.fragments.GalleryStreamFragment;
import com.obdaro.android.mln.app.ui.stream.video.fragments.VideoStreamFragment;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.articles.web.ViewArticleSetActivity;
import com.obdaro.android.mln.audio.AudioService;
import com.obdaro.android.mln.audio.views.StreamingAudioFragment;
import com.obdaro.android.mln.categoryviewer.webfragments.WebViewFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class ViewCategoryActivityTest {

    /**
     * The loading launch in setup and every later open run through this one host.
     */
    private final AppHost host = new AppHost();

    /**
     * The page each subcategory type gets; web views of .m3u playlists are live video.
     */
    private static final Map<SubcategoryType, Class<?>> PAGES = ImmutableMap.<SubcategoryType, Class<?>>builder()
            .put(SubcategoryType.ARTICLE, MixedStreamFragment.class)
            .put(SubcategoryType.ARTICLE_STREAM, MixedStreamFragment.class)
            .put(SubcategoryType.MULTI_SLIDESHOW, MixedStreamFragment.class)
            .put(SubcategoryType.PUSH, NotificationStreamFragment.class)
            .put(SubcategoryType.SLIDESHOW, GalleryStreamFragment.class)
            .put(SubcategoryType.UGC, UGCFragment.class)
            .put(SubcategoryType.VIDEO, VideoStreamFragment.class)
            .put(SubcategoryType.AUDIO_STREAM, StreamingAudioFragment.class)
            .put(SubcategoryType.WEATHER, WeatherForecastFragment.class)
            .put(SubcategoryType.TRAFFIC, TrafficFragment.class)
            .build();

    @Before
    public void loadApp() {
        Persistence.setUserHasOnboarded(MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()), true);
        // The full load runs before each test, so the content retriever that the tests read
        // categories and articles from is filled before any category screen opens.
        host.launch(AppLoadingActivity.newIntent(RuntimeEnvironment.getApplication()));
    }

    private ViewCategoryActivity open(MlnUri uri) {
        // Casts whatever the launch returns. A launch that ends on another screen fails here with
        // ClassCastException, which is why the unknown-subcategory test calls host.launch
        // directly.
        return (ViewCategoryActivity) host.launch(ViewCategoryActivity.newIntent(RuntimeEnvironment.getApplication(), uri));
    }

    /**
     * Shows the page at the position, as a swipe to it would, and returns it.
     */
    private static Fragment page(ViewCategoryActivity screen, int position) {
        // Passing false for smoothScroll jumps straight to the position, and the idle runs the
        // page work that follows. The first test's isAdded check relies on instantiateItem handing
        // back the fragment the pager already holds for that position.
        final SubcategoryViewPager pager = screen.findViewById(R.id.pager);
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V find(View root, Class<V> type) {
        // Searches depth first in pre-order and returns the first match in that order, or null
        // when nothing matches.
        if (type.isInstance(root)) {
            return (V) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static MlnUri uriExtra(Intent intent) {
        final Bundle extras = intent.getExtras();
        // Scans every extra for an MlnUri value, so the checks do not depend on the key the
        // screens use for it.
        for (String key : extras.keySet()) {
            if (extras.get(key) instanceof MlnUri) {
                return (MlnUri) extras.get(key);
            }
        }
        throw new AssertionError("No MlnUri in " + intent);
    }

    @Test
    public void eachCategoryShowsATabAndTheFactorysPageForEverySubcategory() {
        // Each category is opened with no subcategory. It must show one tab per subcategory, in
        // the same order and with the same names.
        for (Category category : MobileLocalNews.getContentRetriever().getCategories()) {
            final ViewCategoryActivity screen = open(new MlnNavUri(category.getId(), null));
            final List<Subcategory> subcategories = category.getSubcategories();
            final TabLayout tabs = screen.findViewById(R.id.navigation_tabs);
            assertEquals(subcategories.size(), tabs.getTabCount());
            for (int i = 0; i < subcategories.size(); i++) {
                final Subcategory subcategory = subcategories.get(i);
                assertEquals(subcategory.getName(), tabs.getTabAt(i).getText().toString());
                // A WEB_VIEW subcategory chooses its page by its first path: a path containing
                // .m3u expects VideoFragment and any other path expects WebViewFragment. Every
                // other type comes from PAGES, so a type missing from that map expects null and
                // the check fails.
                final Class<?> expected = subcategory.getSubcategoryType() == SubcategoryType.WEB_VIEW
                        ? (subcategory.getPaths().get(0).contains(".m3u") ? VideoFragment.class : WebViewFragment.class)
                        : PAGES.get(subcategory.getSubcategoryType());
                final Fragment shown = page(screen, i);
                // The subcategory name is the failure message, so a mismatch names the subcategory
                // it happened on.
                assertEquals(subcategory.getName(), expected, shown.getClass());
                assertTrue(subcategory.getName(), shown.isAdded());
            }
        }
    }

    @Test
    public void aPagerForACategoryWithoutSubcategoriesHasNoPages() {
        final ViewCategoryActivity screen = open(new MlnNavUri("1", null));
        // The adapter is built directly with an empty subcategory list. startUpdate is called
        // first, the way a pager would call it, and getCount must then be 0.
        final SubcategoryPagerAdapter adapter = new SubcategoryPagerAdapter(screen, screen.getSupportFragmentManager(), "9", new ArrayList<Subcategory>());
        // As its pager does before it lays out its pages.
        adapter.startUpdate(new SubcategoryViewPager(screen));
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void anUnknownSubcategoryClosesTheScreen() {
        // The screen must close on an unknown subcategory, so the activity the launch ends on is
        // anything but ViewCategoryActivity.
        final Activity screen = host.launch(ViewCategoryActivity.newIntent(RuntimeEnvironment.getApplication(), new MlnNavUri("1", "99")));
        assertFalse(screen instanceof ViewCategoryActivity);
    }

    @Test
    public void anArticleStreamListsItsArticlesAndATapOpensTheReaderOnThatArticle() throws InterruptedException {
        final MlnNavUri topStories = new MlnNavUri("1", "11");
        final ViewCategoryActivity screen = open(topStories);
        final RecyclerView list = find(page(screen, 0).getView(), RecyclerView.class);
        // Expected articles come from the content retriever for the same URI, sorted by
        // toSortedList and read synchronously with toBlocking().single(). getOnlyElement fails
        // unless the URI resolves to exactly one subcategory.
        final List<Article> articles = new ArrayList<>(MobileLocalNews.getContentRetriever()
                .getContent(Iterables.getOnlyElement(com.obdaro.mlndata.content.uri.MlnUris.getSubcategory(MobileLocalNews.getContentRetriever(), topStories)))
                .toSortedList().toBlocking().single());
        // The list fills later, so the test idles the looper and sleeps 20 ms at a time until the
        // item count is reached or 20 s pass. A shortfall is then reported by the assertEquals
        // below.
        final long deadline = System.currentTimeMillis() + 20_000;
        while (list.getAdapter().getItemCount() < articles.size() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        final StreamDataListAdapter adapter = (StreamDataListAdapter) list.getAdapter();
        assertEquals(articles.size(), adapter.getItemCount());
        for (int i = 0; i < articles.size(); i++) {
            // Cells must follow the sorted order of the articles, compared by title.
            assertEquals(articles.get(i).getTitle(), ((ContentStreamData) adapter.getCell(i).getData()).getContent().getTitle());
        }

        // Measuring and laying out at 1080x1920 makes the RecyclerView create its child views;
        // without a layout pass, getChildAt(1) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Child 1 is matched against articles.get(1) below, which only holds while each row shows
        // one article in order, with no header row.
        final View second = list.getChildAt(1);
        assertTrue(find(second, TextView.class) != null);
        second.performClick();
        final Intent reader = shadowOf(screen).getNextStartedActivity();
        assertEquals(ViewArticleSetActivity.class.getName(), reader.getComponent().getClassName());
        final MlnUri opened = uriExtra(reader);
        // The URI given to the reader must select the tapped article: its filter accepts the
        // second article and rejects the first.
        assertTrue(opened.getArticleFilter().call(articles.get(1)));
        assertFalse(opened.getArticleFilter().call(articles.get(0)));
    }

    @Test
    public void aWebPageLoadsItsUrlWithThePlaceholdersFilledAndItsLinksOpenTheirTargets() {
        final SharedPreferences preferences = MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication());
        // With device location off and the postcode overridden to 19103, plus metric units set on
        // the weather state, the zip and units that the page URL must carry are known in advance.
        preferences.edit().putBoolean(Persistence.USE_DEVICE_LOCATION, false).putString(Persistence.SETTING_OVERRIDE_PC, "19103").commit();
        MobileLocalNews.getWeatherModule().getState().setTemperatureUnit(WeatherService.Units.METRIC);
        final ViewCategoryActivity screen = open(new MlnNavUri("3", "34"));
        final WebView webView = find(page(screen, 2).getView(), WebView.class);

        // Parsing the last URL passed to loadUrl lets the path and each query parameter be checked
        // separately, whatever their order.
        final Uri loaded = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("/content/v1/pages/closings.html", loaded.getPath());
        assertEquals("19103", loaded.getQueryParameter("zip"));
        assertEquals("metric", loaded.getQueryParameter("units"));
        // The run parameter must carry the current session id.
        assertEquals(MLNSession.getExistingInstance(screen).getSessionId(), loaded.getQueryParameter("run"));

        // Taps on the page's links.
        final String[] links = {"mln://nav/1/12", "mln://nav/1/11/top-2", "mln://open?type=url&url=http%3A%2F%2Fapi.example%2Fterms.html"};
        final List<Intent> opened = new ArrayList<>();
        // Each link is set as the hit-test result before shouldOverrideUrlLoading is called, which
        // must return true to show the client handled it. The activity started for each link is
        // collected in order.
        for (String link : links) {
            shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
            assertTrue(link, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
            opened.add(shadowOf(screen).getNextStartedActivity());
        }
        // The nav links open the category screen and the reader with the same URI. The open link
        // decodes its url parameter into an ACTION_VIEW intent.
        assertEquals(ViewCategoryActivity.class.getName(), opened.get(0).getComponent().getClassName());
        assertEquals("mln://nav/1/12", uriExtra(opened.get(0)).asStringUrl());
        assertEquals(ViewArticleSetActivity.class.getName(), opened.get(1).getComponent().getClassName());
        assertEquals("mln://nav/1/11/top-2", uriExtra(opened.get(1)).asStringUrl());
        assertEquals(Intent.ACTION_VIEW, opened.get(2).getAction());
        assertEquals("http://api.example/terms.html", opened.get(2).getDataString());
    }

    @Test
    public void theRadioPagePlaysItsStreamAndTheScreenShowsTheAudioControlsWhilePlaying() {
        final ViewCategoryActivity screen = open(new MlnNavUri("2", "23"));
        final View radio = page(screen, 2).getView();
        radio.findViewById(R.id.streaming_button).performClick();
        // The tap only requests the service. Robolectric records started services but does not run
        // them, so the service is built below from this intent.
        final Intent play = shadowOf(screen).getNextStartedService();
        assertNotNull(play);

        // Registers 60 s of media for the stream URL so that the shadow player has media info to
        // prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://api.example/content/v1/media/radio.mp3"),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        final ServiceController<AudioService> service = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1);
        // Once the idle has run, the screen's audio frame must be visible with the entry title,
        // and the page's button must show the pause text.
        shadowOf(Looper.getMainLooper()).idle();
        final ViewGroup frame = screen.findViewById(R.id.audio_dash_frame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals("Radio", ((TextView) frame.findViewById(R.id.audio_title)).getText().toString());
        assertEquals(screen.getString(R.string.streaming_pause), ((TextView) radio.findViewById(R.id.streaming_button)).getText().toString());

        // Pausing from the screen's controls.
        frame.findViewById(R.id.audio_play_pause).performClick();
        // The pause click requests the service again. That intent is delivered by hand to the same
        // controller with start id 2.
        service.withIntent(shadowOf(screen).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.audio_play), ((TextView) frame.findViewById(R.id.audio_play_pause)).getText().toString());

        // Destroying the service must hide the audio frame, and the idle carries that change to
        // the screen.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, frame.getVisibility());
    }
}
