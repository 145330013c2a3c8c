/*
 * Robolectric tests that start the app through its router activity, open image screens with the
 * same intents the app builds, and check what the resulting activity shows. The intents come from
 * the article interaction factory, screen-type and URI intents, and the gallery activity's own
 * intent. Setup marks onboarding done, launches the router, then attaches a session recorder that
 * appends every later event to events; slideshows() filters that list so tests can count recorded
 * slideshow views. Screens that fill in asynchronously are polled with SampleStreams.waitFor,
 * which idles the main looper until a condition holds or ten seconds pass.
 */
package com.obdaro.android.mln.app.ui.stream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.StandInApp;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellData;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryImageData;
import com.obdaro.android.mln.app.ui.stream.gallery.activities.GalleryActivity;
import com.obdaro.android.mln.app.ui.stream.gallery.activities.ImageViewerActivity;
import com.obdaro.android.mln.app.ui.stream.gallery.fragments.GalleryStreamFragment;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.view.ImageSlideshowViewEvent;
import com.obdaro.android.mln.web.signals.OpenMedia;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.PreSignal;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.obdaro.android.mln.articles.ArticleIntentFactory;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The gallery, the image viewer and the slideshow page, opened as the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class GalleryScreensTest {

    /**
     * Launches each test's intents; its launch and settle calls return the Activity that the
     * assertions then inspect.
     */
    private final AppHost host = new AppHost();
    /**
     * Filled only by the recorder added in loadTheApp. JUnit builds a new instance per test
     * method, so each test starts with an empty list.
     */
    private final List<Event> events = new ArrayList<>();

    @Before
    public void loadTheApp() {
        // Written to the app's shared preferences before the router launch below, so that launch
        // reads the user as already onboarded.
        Persistence.setUserHasOnboarded(MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()), true);
        // Runs before the recorder is attached, so events raised by this launch never reach the
        // events list.
        host.launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), RouterActivity.class));
        // From here on, every event the session reports is appended to events in arrival order.
        MLNSession.getExistingInstance(RuntimeEnvironment.getApplication()).addRecorder(new BaseEventRecorder() {
            @Override
            public void onEvent(Event event) {
                events.add(event);
            }
        });
    }

    /**
     * Keeps only slideshow view events, in recorded order; an empty result means no slideshow view
     * has been recorded since setup.
     */
    private List<ImageSlideshowViewEvent> slideshows() {
        final List<ImageSlideshowViewEvent> slideshows = new ArrayList<>();
        for (Event event : events) {
            if (event instanceof ImageSlideshowViewEvent) {
                slideshows.add((ImageSlideshowViewEvent) event);
            }
        }
        return slideshows;
    }

    /**
     * Blocks on the first article the content retriever emits for the parsed URI; RxJava's
     * blocking first() throws if the source completes without emitting.
     */
    private static Article article(String uri) {
        return MlnUris.getArticle(MobileLocalNews.getContentRetriever(), MlnUris.parseUri(uri)).toBlocking().first();
    }

    /**
     * Takes the first subcategory found for the URI; iterator().next() throws when none is found.
     * openImage passes an article URI and uses the result, and its parent, as the article's place.
     */
    private static Subcategory subcategory(String uri) {
        return MlnUris.getSubcategory(MobileLocalNews.getContentRetriever(), MlnUris.parseUri(uri)).iterator().next();
    }

    /** What the article reader opens for the article's image at the index. */
    private Activity openImage(String articleUri, int index) {
        final Subcategory subcategory = subcategory(articleUri);
        // The factory returns an optional intent; get() throws when it is absent, so an article
        // with no image at that index fails here instead of launching nothing.
        return host.launch(ArticleIntentFactory.getInteractionIntent(RuntimeEnvironment.getApplication(), subcategory.getParent(),
                subcategory, article(articleUri), MediaItem.MediaType.IMAGE, index).get());
    }

    /**
     * The gallery sets its pager adapter asynchronously, so callers may read getAdapter() without
     * a null check only after this wait; it fails with "timed out" after 500 polls of 20 ms.
     */
    private static ViewPager pages(Activity gallery) throws InterruptedException {
        final ViewPager pager = gallery.findViewById(R.id.gallery_pager);
        SampleStreams.waitFor(() -> pager.getAdapter() != null);
        return pager;
    }

    @Test
    public void anArticleWithThreeImagesOpensTheGalleryWithAPageForEach() throws InterruptedException {
        // Index 0 of an article with three images leads to the gallery, not the single-image
        // viewer.
        final Activity gallery = openImage("mln://nav/1/14/gallery-1", 0);
        assertTrue(gallery instanceof GalleryActivity);
        assertEquals(3, pages(gallery).getAdapter().getCount());
        // Opened from the article, whose title is on screen already, it has no header.
        assertEquals(View.GONE, gallery.findViewById(R.id.gallery_header).getVisibility());
        assertTrue(SampleStreams.texts(gallery.findViewById(R.id.gallery_pager)).containsAll(ImmutableList.of(
                "Opening day", "Shoppers at the first market of the year.")));
        // Exactly one event means opening the gallery records one slideshow view, not one per
        // page.
        final List<ImageSlideshowViewEvent> slideshows = slideshows();
        assertEquals(1, slideshows.size());
        assertEquals("News - Photos - Image Viewer Screen", slideshows.get(0).getScreenName());
    }

    @Test
    public void aSingleImageOpensTheViewerWithItsTitle() {
        // An article with a single image opens the viewer directly.
        final Activity viewer = openImage("mln://nav/1/11/top-1", 0);
        assertTrue(viewer instanceof ImageViewerActivity);
        assertTrue(SampleStreams.texts(viewer.getWindow().getDecorView()).containsAll(ImmutableList.of(
                "City council approves new riverside park", "The site of the new park.", "By Dana Reyes")));
        // Past the article's last image nothing opens; a web page asks for it through OpenMedia.
        final Subcategory top = subcategory("mln://nav/1/11");
        // Index 1 is one past the only image at index 0, so getIntent yields an absent optional;
        // the viewer serves as the Context and the last argument is null.
        assertFalse(new OpenMedia(MediaItem.MediaType.IMAGE, 1).getIntent(viewer, top, article("mln://nav/1/11/top-1"), null).isPresent());
    }

    @Test
    public void anAudioLinkOpensTheArticlesAudioAndNothingPastItOrWithoutAnIndex() {
        final Subcategory top = subcategory("mln://nav/1/11");
        final Article podcast = article("mln://nav/1/11/top-3");
        final Context app = RuntimeEnvironment.getApplication();
        // The link is parsed in two steps, PreSignal then OpenSignal; create returns an optional,
        // and index 0 names the podcast's audio entry.
        assertTrue(OpenSignal.create(PreSignal.create("mln://open?type=audio&index=0")).get().getIntent(app, top, podcast, null).isPresent());
        // The podcast has one audio entry.
        assertFalse(OpenSignal.create(PreSignal.create("mln://open?type=audio&index=1")).get().getIntent(app, top, podcast, null).isPresent());
        // Without an index, OpenSignal.create is itself absent, so the link is rejected before any
        // intent can be built.
        assertFalse(OpenSignal.create(PreSignal.create("mln://open?type=audio")).isPresent());
    }

    @Test
    public void aGalleryFromALinkHasItsHeaderAndATapOpensThatImageInTheViewer() throws InterruptedException {
        // Opened by screen type rather than from an article, so unlike the first test the header
        // is shown.
        final Activity gallery = host.launch(MlnUriIntents.forScreen(RuntimeEnvironment.getApplication(),
                ClickAction.ScreenType.IMAGE_GALLERY, MlnUris.parseUri("mln://nav/1/14/gallery-1")));
        final ViewPager pager = pages(gallery);
        // The header holds the gallery title and a 1-based page counter.
        assertEquals(ImmutableList.of("Photos: opening day at the farmers market", "1 of 3"),
                SampleStreams.texts(gallery.findViewById(R.id.gallery_header)));
        // Pages are 0-based, so item 1 is the second page and the counter reads "2 of 3".
        pager.setCurrentItem(1);
        assertEquals("2 of 3", SampleStreams.texts(gallery.findViewById(R.id.gallery_header)).get(1));

        // The pager holds only some pages as children, so the loop clicks whichever child shows
        // the caption; if none matches, nothing is clicked and the viewer check below fails.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (SampleStreams.texts(pager.getChildAt(i)).contains("Fresh greens")) {
                pager.getChildAt(i).performClick();
            }
        }
        // Returns the activity started by the click.
        final Activity viewer = host.settle();
        assertTrue(viewer instanceof ImageViewerActivity);
        // The title view's parent holds the gallery title, the tapped image's caption and its
        // byline, in that order.
        assertEquals(ImmutableList.of("Photos: opening day at the farmers market", "Spinach and kale from a local farm.", "By Ana Ortiz"),
                SampleStreams.texts((View) viewer.findViewById(R.id.viewer_title).getParent()));
    }

    @Test
    public void aGalleryThatNamesNoArticleSaysSo() throws InterruptedException {
        // This URI names no article in the sample content.
        final Activity gallery = host.launch(GalleryActivity.newIntent(RuntimeEnvironment.getApplication(), MlnUris.parseUri("mln://nav/1/14/gone")));
        SampleStreams.waitFor(() -> SampleStreams.texts(gallery.findViewById(R.id.gallery_header)).contains("No photos are available."));
        // An empty gallery records no slideshow view.
        assertTrue(slideshows().isEmpty());
    }

    @Test
    public void theSlideshowPageListsTheSubcategorysGalleries() throws InterruptedException {
        // A subcategory URI opens the category screen, whose pages are fragments.
        final Activity category = host.launch(MlnUriIntents.forUri(RuntimeEnvironment.getApplication(), MlnUris.parseUri("mln://nav/1/14")));
        assertTrue(category instanceof ViewCategoryActivity);
        GalleryStreamFragment page = null;
        // The loop keeps the last gallery stream fragment it finds; if there is none, page stays
        // null and page.getView() below throws.
        for (Fragment fragment : ((ViewCategoryActivity) category).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GalleryStreamFragment) {
                page = (GalleryStreamFragment) fragment;
            }
        }
        final RecyclerView list = page.getView().findViewById(R.id.gallery_stream);
        final StreamDataListAdapter adapter = (StreamDataListAdapter) list.getAdapter();
        // The list fills asynchronously; its adapter is empty until content arrives.
        SampleStreams.waitFor(() -> adapter.getItemCount() > 0);
        final List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each cell's data is either a gallery header (its title) or a gallery image (its
            // image's title); any other type fails the cast.
            final Object cell = adapter.getCell(i).getData();
            shown.add(cell instanceof GalleryHeaderCellData ? ((GalleryHeaderCellData) cell).getTitle()
                    : ((GalleryImageData) cell).getImage().getTitle());
        }
        // Each gallery's header is followed by its images, gallery by gallery.
        assertEquals(ImmutableList.of("Photos: opening day at the farmers market", "Opening day", "Fresh greens", "The bakery stand",
                "Photos: storm damage", "Downed lines on Main Street", "A fallen oak on Elm Road"), shown);
    }
}
