/*
 * Builds the front page stream once in onCreate and shows it in a two-column grid. The live tile
 * comes first, then the alert cell when a push subcategory exists, then one tile per category.
 * After that, the weather tile and then the front page ad are each inserted right after the first
 * category tile, so the ad ends up before the weather tile. Counting the app open, the popups and
 * the app-open ad happen only on a fresh start, not on recreation. Each resume pushes a signal
 * that the alert cells subscribe to.
 */
package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.mediation.AdResponse;
import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData;
import com.obdaro.android.mln.app.ui.stream.data.ContentAlertStreamData;
import com.obdaro.android.mln.app.ui.stream.data.LiveTileStreamData;
import com.obdaro.android.mln.app.ui.stream.data.WeatherStreamData;
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder;
import com.obdaro.android.mln.application.ExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.application.UserPopups;
import com.obdaro.android.mln.frontpage.AppOpenAdDialog;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.generic.AppOpenEvent;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.android.mln.settings.SettingsActivity;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.content.util.Subcategories;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.StreamData;
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.subjects.PublishSubject;

/**
 * The front page: the live tile and the newest news alert, then a tile for each of the app's
 * categories, the first one wide, then the weather tile when the app has a weather subcategory,
 * with the front page ad after the first tile when one was loaded. Each visit counts as an app
 * open for the review prompt; the app-open ad, when the loader got one, shows over it. Its menu
 * leads to the settings.
 */
public class HomeScreenActivity extends ExpirableActivity {

    /**
     * The grid width in spans. Full-width items take all of them.
     */
    private static final int COLUMNS = 2;
    /**
     * The age limit given to the alert cell: 86,400,000 ms.
     */
    private static final long ALERT_MAX_AGE_MS = TimeUnit.DAYS.toMillis(1);

    /**
     * Tells the alert cells to look for new alerts, each time the screen comes back.
     */
    private final PublishSubject<String> refreshes = PublishSubject.create();

    public static Intent newIntent(Context context) {
        return new Intent(context, HomeScreenActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A finishing or expiring activity sets up nothing, so no adapter or alert cells exist.
        if (isFinishing() || isExpiring()) {
            return;
        }
        setContentView(R.layout.activity_home_screen);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title comes from the "name" setting, or from the app name when that setting is
        // absent.
        setTitle(MobileLocalNews.getSettingRetriever().getSettingForKey("name").or(getString(R.string.app_name)));
        MobileLocalNews.getAppThemeTinter().tintActivity(this, toolbar);

        final ContentRetriever content = MobileLocalNews.getContentRetriever();
        final List<StreamData> stream = new ArrayList<>();
        stream.add(new LiveTileStreamData());
        // Finds the first push subcategory across all categories, in category order. Its category
        // id and its own id form the alert cell's URI.
        final Optional<Subcategory> alerts = FluentIterable.from(content.getCategories())
                .transformAndConcat(Categories.TO_SUBCATS)
                .firstMatch(RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.PUSH)));
        if (alerts.isPresent()) {
            stream.add(new ContentAlertStreamData(new MlnNavUri(alerts.get().getParent().getId(), alerts.get().getId()), ALERT_MAX_AGE_MS));
        }
        // The index of the first category tile: 1 without an alert cell, 2 with one.
        final int firstTile = stream.size();
        MlnUri weather = null;
        for (Category category : content.getCategories()) {
            // Only the tile added at firstTile is wide. For example, with an alert cell the
            // categories land at 2, 3 and 4, and the one at 2 is wide.
            stream.add(new CategoryTileData(category, stream.size() == firstTile));
            for (Subcategory subcategory : category.getSubcategories()) {
                // Keeps the first weather subcategory found and ignores any later ones.
                if (weather == null && subcategory.getSubcategoryType() == SubcategoryType.WEATHER) {
                    weather = new MlnNavUri(category.getId(), subcategory.getId());
                }
            }
        }
        // The weather tile follows the first category and opens the first weather subcategory.
        if (weather != null) {
            // Inserting at firstTile + 1 needs a category tile in place. Weather is set only
            // inside the loop, so at least one tile exists by now.
            stream.add(firstTile + 1, new WeatherStreamData(weather));
        }
        final AdResponse.Stream frontPageAd = MobileLocalNews.getAdModule().getFrontPageNativeAd();
        // The size check keeps the insert within the list when there are no categories. The ad
        // goes in after the weather tile, pushing it down one place: C1, W, C2 becomes C1, Ad, W,
        // C2.
        if (frontPageAd != null && stream.size() > firstTile) {
            stream.add(firstTile + 1, frontPageAd.getStreamData(true));
        }

        final SharedPreferences preferences = MobileLocalNews.getSharedPreferences(this);
        // The builder's list is raw; the adapter takes its elements as Extension<?>.
        @SuppressWarnings("unchecked")
        final List<StreamAdapter.Extension<?>> extensions = (List) new StreamExtensionBuilder()
                .liveTileAlert(new AppAlertService(MobileLocalNews.getNetworkService(), MobileLocalNews.getAppId()), refreshes)
                .contentAlert(new ContentAlertService(content, MobileLocalNews.getPushModule().getPushManager(), true), refreshes, preferences)
                .categoryTile()
                .streamAds(true)
                .weatherTile(MobileLocalNews.getWeatherModule(), MobileLocalNews.getPushModule().getPushManager().weatherManager)
                .createExtensions();
        final StreamDataListAdapter adapter = new StreamDataListAdapter(extensions);
        adapter.addHook(new StreamTintHook(MobileLocalNews.getAppThemeTinter().getColor()));
        adapter.setData(stream);
        final GridLayoutManager layout = new GridLayoutManager(this, COLUMNS);
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The span depends on the item's data, so the ad, the weather tile and the alert
                // cells take the full row.
                final StreamData item = adapter.getCell(position).getData();
                // For example, a narrow category tile gets 1 of the 2 spans, while the wide first
                // tile and every other item get both.
                return item instanceof CategoryTileData && !((CategoryTileData) item).getWide() ? 1 : COLUMNS;
            }
        });
        final RecyclerView list = findViewById(R.id.home_stream);
        list.setLayoutManager(layout);
        list.setAdapter(adapter);

        final MLNSession session = MLNSession.getExistingInstance(this);
        // Each creation, including recreation, records a front page view.
        session.recordEvent(session.getEventFactory().createFrontPageViewEvent());
        // A saved state means the activity is being recreated, for example after rotation. In that
        // case the open count, the popups and the app-open ad are not repeated.
        if (savedInstanceState == null) {
            if (RouterActivity.isFromLauncher(getIntent())) {
                session.recordEvent(AppOpenEvent.fromLauncherToFrontPage(session.getClock().timestamp()));
            }
            Persistence.incrementAppOpenCount(preferences);
            UserPopups.launchUserPopups(this);
            // The app-open ad that the loader put into the ad module shows once, over this screen.
            final AdResponse.AppOpen appOpenAd = MobileLocalNews.getAdModule().consumeAppOpen();
            // A null result means no ad is waiting, and the screen then shows without one.
            if (appOpenAd != null) {
                AppOpenAdDialog.show(this, appOpenAd);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume, including the first one after onCreate, tells the alert cells to look
        // again. The string sent is only a signal value.
        refreshes.onNext("resume");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here. Any other item goes to the superclass.
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(SettingsActivity.newIntent(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
