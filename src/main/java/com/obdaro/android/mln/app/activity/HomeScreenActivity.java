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
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder;
import com.obdaro.android.mln.application.ExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.application.UserPopups;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.settings.SettingsActivity;
import com.obdaro.mlndata.content.Category;
import com.ixrotor.android.mln.streams.adapter.StreamData;
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;

import java.util.ArrayList;
import java.util.List;

/**
 * The front page: a tile for each of the app's categories, the first one wide, with the front
 * page ad after it when one was loaded. Each visit counts as an app open for the review prompt.
 * Its menu leads to the settings.
 */
public class HomeScreenActivity extends ExpirableActivity {

    private static final int COLUMNS = 2;

    public static Intent newIntent(Context context) {
        return new Intent(context, HomeScreenActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing() || isExpiring()) {
            return;
        }
        setContentView(R.layout.activity_home_screen);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(MobileLocalNews.getSettingRetriever().getSettingForKey("name").or(getString(R.string.app_name)));
        MobileLocalNews.getAppThemeTinter().tintActivity(this, toolbar);

        final List<StreamData> stream = new ArrayList<>();
        for (Category category : MobileLocalNews.getContentRetriever().getCategories()) {
            stream.add(new CategoryTileData(category, stream.isEmpty()));
        }
        final AdResponse.Stream frontPageAd = MobileLocalNews.getAdModule().getFrontPageNativeAd();
        if (frontPageAd != null && !stream.isEmpty()) {
            stream.add(1, frontPageAd.getStreamData(true));
        }

        @SuppressWarnings("unchecked")
        final StreamDataListAdapter adapter = new StreamDataListAdapter((List)
                new StreamExtensionBuilder().categoryTile().streamAds(true).createExtensions());
        adapter.addHook(new StreamTintHook(MobileLocalNews.getAppThemeTinter().getColor()));
        adapter.setData(stream);
        final GridLayoutManager layout = new GridLayoutManager(this, COLUMNS);
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                final StreamData item = adapter.getCell(position).getData();
                return item instanceof StreamData.Spannable && ((StreamData.Spannable) item).isWide() ? COLUMNS : 1;
            }
        });
        final RecyclerView list = findViewById(R.id.home_stream);
        list.setLayoutManager(layout);
        list.setAdapter(adapter);

        final MLNSession session = MLNSession.getExistingInstance(this);
        session.recordEvent(session.getEventFactory().createFrontPageViewEvent());
        if (savedInstanceState == null) {
            final SharedPreferences preferences = MobileLocalNews.getSharedPreferences(this);
            Persistence.incrementAppOpenCount(preferences);
            UserPopups.launchUserPopups(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(SettingsActivity.newIntent(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
