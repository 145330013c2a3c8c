/*
 * Builds a StreamDataListAdapter from extensions registered the way the app registers them, each
 * pairing a data class with a presenter factory and a view holder factory. Tests feed it a list of
 * stream data, render every cell with SampleStreams.render, and check the texts, requested images,
 * tint and routes the cells produce. Render creates and binds holders outside any RecyclerView, so
 * the index of a cell matches the index of its data. Routes from cells all land in the shared
 * routes list, through the acceptor, the weather callbacks or the RoutingScreen context, in the
 * order they happen.
 */
package com.obdaro.android.mln.app.ui.stream;

import android.app.Application;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.data.ObservableWeatherState;
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonData;
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonPresenter;
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonViewHolder;
import com.obdaro.android.mln.app.fragment.pushsettings.text.TextData;
import com.obdaro.android.mln.app.ui.stream.content.ContentStreamData;
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleStreamData;
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleTeasePresenter;
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleTeaseViewHolder;
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeasePresenter;
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeaseStreamData;
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeaseViewHolder;
import com.obdaro.android.mln.app.ui.stream.data.FeaturedStreamData;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryCellPresenter;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryCellViewHolder;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellData;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellPresenter;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellViewHolder;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryImageData;
import com.obdaro.android.mln.app.ui.stream.presenters.FeaturedFeedPresenter;
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperData;
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperPresenter;
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperViewHolder;
import com.obdaro.android.mln.app.ui.stream.pushtopic.ScrollableData;
import com.obdaro.android.mln.app.ui.stream.pushtopic.ScrollablePresenter;
import com.obdaro.android.mln.app.ui.stream.pushtopic.ScrollableViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.FeaturedFeedViewHolder;
import com.obdaro.android.mln.app.ui.weather.stream.items.TutorialPresenter;
import com.obdaro.android.mln.app.ui.weather.stream.items.TutorialStreamData;
import com.obdaro.android.mln.app.ui.weather.stream.items.TutorialViewHolder;
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherLocationPresenter;
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherLocationStreamData;
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherLocationViewHolder;
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherUnitPresenter;
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherUnitStreamData;
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherUnitViewHolder;
import com.obdaro.android.mln.categoryviewer.ArticleImageData;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.warden.SampleApp;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.StreamData;
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter;
import com.ixrotor.android.mln.streams.adapter.StreamRouter;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric instantiates a plain Application, so the app's own application class does not start;
 * content comes straight from SampleApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StreamCellsTest {

    /**
     * An arbitrary colour; the last check in the tint test relies on it differing from the theme's
     * caption colour.
     */
    private static final int TINT = Color.rgb(0x12, 0x34, 0x56);

    /**
     * Collects routes in order from the acceptor, the weather location holder's callback, the unit
     * presenter's "add location" callback and RoutingScreen. Each test gets a fresh list.
     */
    private final List<Object> routes = new ArrayList<>();
    /**
     * Handed to the tutorial view holder factory; tapping the tutorial's button routes through it.
     */
    private final StreamRouter.Acceptor acceptor = (context, route) -> routes.add(route);

    /**
     * Collects the subcategory's content into a single list by blocking, then scans it for the
     * guid; a missing article fails with an AssertionError that names it.
     */
    private static Article article(String subcategoryId, String guid) {
        for (Article article : SampleApp.warden().getContent(SampleStreams.subcategory(subcategoryId)).toList().toBlocking().single()) {
            if (article.getGuid().equals(guid)) {
                return article;
            }
        }
        throw new AssertionError("no article " + guid);
    }

    /**
     * Used both to build image data and to check REQUESTED_IMAGES, so the URL built here must
     * match the one the cells request.
     */
    private static String image(String name) {
        return "http://api.example/content/v1/images/" + name + ".png";
    }

    /**
     * The title is "Photo " plus the name, as the mixed-stream test expects in its text. The click
     * action targets the image viewer for the article in subcategory 14 named gallery-2.
     */
    private static GalleryImageData galleryImage(String name, int position) {
        return new GalleryImageData(new ArticleImageData(image(name), "Photo " + name, null), position,
                new ClickAction(ClickAction.ScreenType.IMAGE_VIEWER, new MlnNavUri("1", "14", "gallery-2")));
    }

    /**
     * Registers only the gallery image cell. The main adapter and the ScrollableData's inner list
     * both use it, so scroller items render as the same cells.
     */
    private static List<StreamAdapter.Extension<?>> galleryCells() {
        return ImmutableList.of(new StreamAdapter.Extension<>(GalleryImageData.class, new GalleryCellPresenter.Factory(), GalleryCellViewHolder.FACTORY));
    }

    /** As StreamExtensionBuilder registers them. */
    private List<StreamAdapter.Extension<?>> extensions() {
        // One weather state for a fixed channel, backed by a private preferences file; both
        // weather presenters share it.
        ObservableWeatherState weather = ObservableWeatherState.wrap(new CurrentWeatherState(
                RuntimeEnvironment.getApplication().getSharedPreferences("stream-cells-test", Context.MODE_PRIVATE),
                new WeatherContentChannel("wx-10001", "New York, NY", true, null, 40.7506, -73.9971), Optional.absent()));
        List<StreamAdapter.Extension<?>> extensions = new ArrayList<>();
        // Four article tease extensions, one for each of the 2 × 2 combinations of the image and
        // summary flags.
        for (boolean image : new boolean[]{true, false}) {
            for (boolean summary : new boolean[]{true, false}) {
                extensions.add(new StreamAdapter.Extension<>(ArticleStreamData.class,
                        new ArticleTeasePresenter.Factory(image, summary), new ArticleTeaseViewHolder.Factory(image, summary)));
            }
        }
        // One gallery tease extension for each DisplayFormat value.
        for (GalleryTeaseStreamData.DisplayFormat format : GalleryTeaseStreamData.DisplayFormat.values()) {
            extensions.add(new StreamAdapter.Extension<>(GalleryTeaseStreamData.class,
                    new GalleryTeasePresenter.Factory(format), GalleryTeaseViewHolder.factory(format)));
        }
        extensions.addAll(galleryCells());
        extensions.add(new StreamAdapter.Extension<>(GalleryHeaderCellData.class, new GalleryHeaderCellPresenter.Factory(), GalleryHeaderCellViewHolder.FACTORY));
        // This view holder factory serves both DateTopperData and TextData; only the presenter
        // factory differs.
        extensions.add(new StreamAdapter.Extension<>(DateTopperData.class, new DateTopperPresenter.DateFactory(), new DateTopperViewHolder.Factory()));
        extensions.add(new StreamAdapter.Extension<>(TextData.class, new DateTopperPresenter.TextFactory(), new DateTopperViewHolder.Factory()));
        extensions.add(new StreamAdapter.Extension<>(ButtonData.class, new ButtonPresenter.Factory(), new ButtonViewHolder.Factory()));
        extensions.add(new StreamAdapter.Extension<>(ScrollableData.class, new ScrollablePresenter.Factory(), new ScrollableViewHolder.Factory()));
        // Taps on this cell's button go to acceptor; the mixed-stream test checks that the route
        // is the tutorial data itself.
        extensions.add(new StreamAdapter.Extension<>(TutorialStreamData.class,
                new TutorialPresenter.Factory(TutorialStreamData.REQUEST_LOCATION), new TutorialViewHolder.Factory(acceptor)));
        extensions.add(new StreamAdapter.Extension<>(FeaturedStreamData.class,
                new FeaturedFeedPresenter.Factory(SampleApp.warden()), new FeaturedFeedViewHolder.Factory(2)));
        // The presenter uses the push manager's weather manager and a weather service on the
        // sample network; its view holder routes straight into routes.
        extensions.add(new StreamAdapter.Extension<>(WeatherLocationStreamData.class,
                new WeatherLocationPresenter.Factory(weather, SampleStreams.pushManager().weatherManager, new WeatherService.Impl(SampleApp.network())),
                new WeatherLocationViewHolder.Factory(routes::add, false)));
        // Its add-location callback records the string "add location" in routes.
        extensions.add(new StreamAdapter.Extension<>(WeatherUnitStreamData.class,
                new WeatherUnitPresenter.Factory(weather, () -> routes.add("add location")), new WeatherUnitViewHolder.Factory()));
        return extensions;
    }

    @Test
    public void aMixedStreamShowsEachItemInItsCellThroughItsPresenter() throws InterruptedException {
        // Fourteen items; the assertions below refer to cells by their index in this list.
        List<StreamData> data = ImmutableList.of(
                new DateTopperData(LocalDate.now()),
                ContentStreamData.fromArticle(article("11", "top-1")),
                ContentStreamData.fromArticle(article("11", "top-3")),
                ContentStreamData.fromArticle(article("14", "gallery-1")),
                ContentStreamData.fromArticle(article("14", "gallery-2")),
                new GalleryHeaderCellData("Photos", "The week in pictures", 2),
                galleryImage("photo-blue", 0),
                new TextData(new SpannableString("Follow the topics you care about"), Color.DKGRAY, null, null),
                ButtonData.getPushButton(RuntimeEnvironment.getApplication(), 8),
                TutorialStreamData.REQUEST_LOCATION,
                new FeaturedStreamData(SampleStreams.subcategory("11")),
                new ScrollableData("photos", galleryCells(), ImmutableList.of(galleryImage("photo-red", 0), galleryImage("photo-green", 1))),
                new WeatherLocationStreamData("wx-10001"),
                new WeatherUnitStreamData());
        StreamDataListAdapter adapter = new StreamDataListAdapter(extensions());
        adapter.setData(data);
        assertEquals(data.size(), adapter.getItemCount());
        // Creates and binds one holder per item inside a FrameLayout on the app's theme.
        List<RecyclerView.ViewHolder> cells = SampleStreams.render(adapter);
        // The featured cell (10) and the weather location cell (12) fill asynchronously; the wait
        // ends when each shows more than one text.
        SampleStreams.waitFor(() -> SampleStreams.texts(cells.get(10).itemView).size() > 1
                && SampleStreams.texts(cells.get(12).itemView).size() > 1);

        List<List<String>> texts = new ArrayList<>();
        for (RecyclerView.ViewHolder cell : cells) {
            texts.add(SampleStreams.texts(cell.itemView));
        }
        // The date topper shows "Today" because it is built with LocalDate.now().
        assertEquals(ImmutableList.of("Today"), texts.get(0));
        assertEquals("City council approves new riverside park", texts.get(1).get(0));
        assertTrue(texts.get(1).get(1).startsWith("The council voted 7-2 on Tuesday"));
        // A condensed row has no summary.
        assertEquals(ImmutableList.of("Podcast: the week in local sports", "3 hours ago"), texts.get(2));
        assertEquals("Photos: opening day at the farmers market", texts.get(3).get(0));
        // "2 photos" comes from the count 2 given to the header data.
        assertEquals(ImmutableList.of("Photos", "The week in pictures", "2 photos"), texts.get(5));
        assertEquals(ImmutableList.of("Photo photo-blue"), texts.get(6));
        assertEquals(ImmutableList.of("Follow the topics you care about"), texts.get(7));
        assertEquals(ImmutableList.of("Turn on notifications"), texts.get(8));
        assertEquals(ImmutableList.of("Local weather", "Share your location to see the weather where you are.", "Use my location"), texts.get(9));
        assertEquals(ImmutableList.of("Top Stories", "City council approves new riverside park", "Storm knocks out power across the county"), texts.get(10));
        // The scrollable cell's item view is itself a RecyclerView, whose adapter holds the two
        // gallery images.
        assertEquals(2, ((RecyclerView) cells.get(11).itemView).getAdapter().getItemCount());
        assertEquals("New York, NY", texts.get(12).get(0));
        // Matches an optional minus sign, digits, then °F; on failure the message is the text that
        // was shown.
        assertTrue(texts.get(12).get(1), texts.get(12).get(1).matches("-?\\d+°F"));
        assertEquals("°F", texts.get(13).get(0));

        // REQUESTED_IMAGES is static and never cleared here, so it can hold requests from earlier
        // renders; containsAll checks only that these four were asked for.
        assertTrue(SampleStreams.REQUESTED_IMAGES.containsAll(ImmutableList.of(image("photo-green"), image("photo-orange"), image("photo-red"),
                image("photo-blue"))));
        // The gallery tease shows its three images, the scroller both of its own.
        assertEquals(3, ((android.view.ViewGroup) cells.get(3).itemView.findViewById(R.id.images)).getChildCount());
        assertEquals(2, ((android.view.ViewGroup) cells.get(4).itemView.findViewById(R.id.images)).getChildCount());

        // Clicking the tutorial's button must leave exactly one route, so no other cell may route
        // anything while it is rendered.
        cells.get(9).itemView.findViewById(R.id.button).performClick();
        assertEquals(ImmutableList.of(TutorialStreamData.REQUEST_LOCATION), routes);
    }

    @Test
    public void theTintHookTintsTintableCellsAsTheyAreBound() {
        StreamDataListAdapter adapter = new StreamDataListAdapter(extensions());
        // The hook is added before the data is set and rendered, since it tints cells as they are
        // bound.
        adapter.addHook(new StreamTintHook(TINT));
        adapter.setData(ImmutableList.of(ContentStreamData.fromArticle(article("11", "top-1")),
                ButtonData.getPushButton(RuntimeEnvironment.getApplication(), 1), galleryImage("photo-blue", 0)));
        List<RecyclerView.ViewHolder> cells = SampleStreams.render(adapter);

        // The article tease's publish-time text takes the tint as its text colour.
        assertEquals(TINT, ((TextView) cells.get(0).itemView.findViewById(R.id.pub_time)).getCurrentTextColor());
        // The push button is tinted through its background tint list rather than its text colour.
        ColorStateList buttonTint = ViewCompat.getBackgroundTintList(cells.get(1).itemView.findViewById(R.id.button));
        assertEquals(TINT, buttonTint.getDefaultColor());
        // A gallery image is not tintable; its caption keeps the theme's colour.
        assertTrue(((TextView) cells.get(2).itemView.findViewById(R.id.caption)).getCurrentTextColor() != TINT);
    }

    /** A screen that takes what its stream's cells route. */
    private class RoutingScreen extends ContextThemeWrapper implements StreamRouter.Acceptor {
        RoutingScreen() {
            // Themed with AppTheme, like SampleStreams.context(), so cells inflate on this screen
            // as they do on the default one.
            super(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        }

        @Override
        public boolean acceptRoute(Context context, Object route) {
            // ArrayList.add returns true, so every route counts as accepted.
            return routes.add(route);
        }
    }

    @Test
    public void tappingACellRoutesItsContentToTheScreenShowingIt() {
        StreamDataListAdapter adapter = new StreamDataListAdapter(extensions());
        adapter.setData(ImmutableList.of(ContentStreamData.fromArticle(article("14", "gallery-1"))));
        // Rendering on RoutingScreen makes it the context of the cell's views; the test expects
        // the tap to reach its acceptRoute.
        RecyclerView.ViewHolder cell = SampleStreams.render(adapter, new RoutingScreen()).get(0);

        cell.itemView.performClick();
        // The first route is the tapped tease's ClickAction; its screen type and content URI are
        // checked below.
        ClickAction action = (ClickAction) routes.get(0);
        assertEquals(ClickAction.ScreenType.IMAGE_GALLERY, action.getScreenType());
        assertEquals("mln://nav/1/14/gallery-1", action.getContentUri().asStringUrl());
    }
}
