/*
 * Tests alert cells shown in a stream. Each StreamDataListAdapter gets one extension for an alert
 * type, live tile or content alert, and one for TextData headlines. Every insert or remove the
 * adapter reports is logged in changes. AlertCell records the title, severity, icon and launches
 * its presenter hands it, so assertions read the cell rather than real views. Alert rows stay out
 * of the item count until their alert arrives, then appear with an insert at 0, and leave again
 * when the alert ends or is dismissed.
 */
package com.obdaro.android.mln.app.ui.stream;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.View;

import com.obdaro.android.mln.app.fragment.pushsettings.text.TextData;
import com.obdaro.android.mln.app.interactor.DelayInteractor;
import com.obdaro.android.mln.app.interactor.LiveTileAlertInteractor;
import com.obdaro.android.mln.app.ui.stream.data.ContentAlertStreamData;
import com.obdaro.android.mln.app.ui.stream.data.LiveTileStreamData;
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.AlertPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.AppAlertView;
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.ContentAlertPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.LiveTilePresenter;
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperPresenter;
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperViewHolder;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.alerts.LiveTileAlert;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.warden.SampleApp;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.StreamData;
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter;
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.subjects.PublishSubject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

// The alert presenters load on RxJava schedulers, which need the Android runtime here.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertCellsTest {

    /** An alert cell that keeps what it is shown; the app's own opens screens through the app. */
    static class AlertCell extends PresentableViewHolder<AppAlertView, AlertPresenter> implements AppAlertView {
        String title;
        Severity severity;
        Icon icon;
        /**
         * launchUri keeps only the first URI, and both launch methods append to this one list in
         * call order.
         */
        final List<Object> launched = new ArrayList<>();

        AlertCell(Context context) {
            // A bare View is enough, since the cell draws nothing and only keeps values.
            super(new View(context));
        }

        @Override public void setAlertTitle(String title) { this.title = title; }
        /**
         * The background image and the icon URL are dropped; only the enum icon is kept.
         */
        @Override public void setBackground(String backgroundImage) { }
        @Override public void setSeverity(Severity severity) { this.severity = severity; }
        @Override public void setIcon(String iconUrl) { }
        @Override public void setIcon(Icon icon) { this.icon = icon; }
        @Override public void launchUri(MlnUri... uris) { launched.add(uris[0]); }
        @Override public void launchClickAction(ClickAction action) { launched.add(action); }
    }

    /**
     * Each row gets a new AlertCell built on the parent's context.
     */
    private static final ViewHolderFactory<AlertCell> ALERT_CELLS = parent -> new AlertCell(parent.getContext());

    /**
     * Shared by every adapter a test builds, so entries from a later adapter in the same test
     * append to this list.
     */
    private final List<String> changes = new ArrayList<>();

    /** A stream of alert cells and headlines. */
    private StreamDataListAdapter adapter(StreamAdapter.Extension<?> alertCells) {
        // The alert extension is listed first, and headlines are TextData rendered through the
        // date topper presenter and view holder.
        StreamDataListAdapter adapter = new StreamDataListAdapter(ImmutableList.of(alertCells,
                new StreamAdapter.Extension<>(TextData.class, new DateTopperPresenter.TextFactory(), new DateTopperViewHolder.Factory())));
        // Only inserts and removes are logged, each with its start position; counts and other
        // notifications are dropped.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                changes.add("inserted " + positionStart);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                changes.add("removed " + positionStart);
            }
        });
        return adapter;
    }

    /**
     * Every tile's presenter shares the given refresh stream and interactor and gets a new
     * DelayInteractor.Impl; canCreate accepts every tile.
     */
    private StreamDataListAdapter liveTiles(LiveTileAlertInteractor interactor, Observable<String> refresh) {
        return adapter(new StreamAdapter.Extension<>(LiveTileStreamData.class,
                new StreamAdapter.PresenterFactory<LiveTileStreamData, AppAlertView, LiveTilePresenter>() {
            @NotNull
            @Override
            public LiveTilePresenter createPresenter(@NotNull LiveTileStreamData data) {
                return new LiveTilePresenter(data, refresh, interactor, new DelayInteractor.Impl<>());
            }

            @Override
            public boolean canCreate(@NotNull LiveTileStreamData data) {
                return true;
            }
        }, ALERT_CELLS));
    }

    /** Answers each request with the alert set last, or none. */
    private static class ServedAlert implements LiveTileAlertInteractor {
        /**
         * Tests replace this between refreshes; while it is null each request ends in
         * onNoAlertFound.
         */
        LiveTileAlert alert;

        @Override
        public void requestLiveTileAlert(AlertReceiver receiver) {
            if (alert == null) {
                receiver.onNoAlertFound();
            } else {
                receiver.onLiveTileAlert(alert);
            }
        }

        /**
         * Nothing to cancel, since each request above is answered before it returns.
         */
        @Override
        public void cancelRequest() {
        }
    }

    private static LiveTileAlert alert(String title, DateTime start, DateTime end) {
        // The alert navigates to nav URI 2/22 and is given the window from start to end.
        return new LiveTileAlert.Builder(title, new MlnNavUri("2", "22")).startDisplay(start).endDisplay(end).build();
    }

    private static final StreamData HEADLINE = new TextData(new SpannableString("Headlines"), null, null, null);

    /**
     * Renders every row through SampleStreams and casts the one at the position, so asking for a
     * headline row fails the cast.
     */
    private static AlertCell show(StreamDataListAdapter adapter, int position) {
        return (AlertCell) SampleStreams.render(adapter).get(position);
    }

    @Test
    public void theLiveTileFromTheServerShowsTheAlertInsideItsWindow() throws InterruptedException {
        LiveTileStreamData tile = new LiveTileStreamData();
        StreamDataListAdapter adapter = adapter(new StreamAdapter.Extension<>(LiveTileStreamData.class,
                new LiveTilePresenter.Factory(new AppAlertService(SampleApp.network(), "YOUR_APP_ID"), Observable.never()),
                ALERT_CELLS));
        // Only the headline counts until the tile's alert arrives from the sample network service.
        adapter.setData(ImmutableList.of(tile, HEADLINE));
        // The tile stays out of the stream until its alert has come.
        assertEquals(1, adapter.getItemCount());

        // Once the count reaches 2, the only change logged must be the tile's insert at position
        // 0.
        SampleStreams.waitFor(() -> adapter.getItemCount() == 2);
        assertEquals(ImmutableList.of("inserted 0"), changes);
        AlertCell cell = show(adapter, 0);
        // The app's first live tile has ended; the second is on now.
        assertEquals("Watch live: storm coverage", cell.title);
        assertEquals(AppAlertView.Icon.DEFAULT, cell.icon);
        assertNull(cell.severity);
        // Launching this alert goes through its nav URI, which the cell records as its first
        // launch.
        cell.getPresenter().launchAlert();
        assertEquals("mln://nav/2/22", ((MlnUri) cell.launched.get(0)).asStringUrl());
    }

    @Test
    public void aLiveTileWhoseAlertEndsTakesItselfOutOfTheStream() {
        ServedAlert served = new ServedAlert();
        // The window runs from ten minutes ago to ten minutes ahead, and ServedAlert answers at
        // once, so the tile counts straight after setData.
        served.alert = alert("Election night live", DateTime.now().minusMinutes(10), DateTime.now().plusMinutes(10));
        PublishSubject<String> refresh = PublishSubject.create();
        LiveTileStreamData tile = new LiveTileStreamData();
        StreamDataListAdapter adapter = liveTiles(served, refresh);
        adapter.setData(ImmutableList.of(tile, HEADLINE));
        assertEquals(2, adapter.getItemCount());
        assertEquals("Election night live", show(adapter, 0).title);

        // Moving the end a minute into the past and pushing a refresh must drop the tile at once.
        // The removal is logged at 0, the headline moves to position 0 and the tile's alert is
        // cleared.
        served.alert = alert("Election night live", DateTime.now().minusMinutes(10), DateTime.now().minusMinutes(1));
        refresh.onNext("refresh");
        assertEquals(1, adapter.getItemCount());
        assertEquals(ImmutableList.of("removed 0"), changes);
        assertSame(HEADLINE, adapter.getCell(0).getData());
        assertNull(tile.getAlert());
    }

    @Test
    public void aLiveTileWaitsForAnAlertThatHasNotStarted() throws InterruptedException {
        ServedAlert served = new ServedAlert();
        // Starting one second ahead, the alert is first held out of the stream and only inserted
        // once that start passes, which waitFor polls for.
        served.alert = alert("Parade coverage", DateTime.now().plusSeconds(1), DateTime.now().plusMinutes(30));
        StreamDataListAdapter adapter = liveTiles(served, Observable.never());
        adapter.setData(ImmutableList.of(new LiveTileStreamData(), HEADLINE));
        assertEquals(1, adapter.getItemCount());

        SampleStreams.waitFor(() -> adapter.getItemCount() == 2);
        assertEquals("Parade coverage", show(adapter, 0).title);
    }

    @Test
    public void theContentAlertShowsTheNewestAlertNotDismissed() throws InterruptedException {
        // Both adapters below share this preferences file through the same factory, and the second
        // must skip the alert dismissed in the first.
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("alerts-test", Context.MODE_PRIVATE);
        StreamAdapter.Extension<?> alerts = new StreamAdapter.Extension<>(ContentAlertStreamData.class,
                new ContentAlertPresenter.Factory(new ContentAlertService(SampleApp.warden(), SampleStreams.pushManager(), false),
                        Observable.never(), preferences),
                ALERT_CELLS);
        // The second argument is TimeUnit.DAYS.toMillis(1), that is 86,400,000 ms.
        ContentAlertStreamData data = new ContentAlertStreamData(new MlnNavUri("1", "13"), TimeUnit.DAYS.toMillis(1));
        StreamDataListAdapter adapter = adapter(alerts);
        adapter.setData(ImmutableList.of(data, HEADLINE));
        assertEquals(1, adapter.getItemCount());
        SampleStreams.waitFor(() -> adapter.getItemCount() == 2);
        AlertCell cell = show(adapter, 0);
        assertEquals("Breaking: Main Street closed after water main break", cell.title);
        assertEquals(AppAlertView.Severity.HIGH, cell.severity);
        assertEquals(AppAlertView.Icon.NEWS, cell.icon);

        // Dismissing takes the row out of this adapter at once, leaving only the headline.
        cell.getPresenter().dismissAlert();
        assertEquals(1, adapter.getItemCount());

        // A fresh adapter from the same extension must then show the next alert, a medium weather
        // one, whose launch is a ClickAction rather than a URI.
        StreamDataListAdapter next = adapter(alerts);
        next.setData(ImmutableList.of(new ContentAlertStreamData(new MlnNavUri("1", "13"), TimeUnit.DAYS.toMillis(1)), HEADLINE));
        SampleStreams.waitFor(() -> next.getItemCount() == 2);
        cell = show(next, 0);
        assertEquals("Severe thunderstorm warning until 9 pm", cell.title);
        assertEquals(AppAlertView.Severity.MEDIUM, cell.severity);
        assertEquals(AppAlertView.Icon.WEATHER, cell.icon);
        cell.getPresenter().launchAlert();
        assertEquals("mln://jump/35/alert-2", ((ClickAction) cell.launched.get(0)).getContentUri().asStringUrl());
    }
}
