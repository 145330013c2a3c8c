/*
 * Builds a StreamDataListAdapter whose two extensions map DateTopperData and GalleryImageData to
 * presenter and view-holder factories, and checks how it turns data into cells. The first test
 * shows that setData drops items no extension takes, keeps a cell's presenter across a reorder
 * while its item is unchanged, and gives it a new presenter when an item with the same id changes.
 * The second test registers the adapter with an EmptyRecyclerViewWatcher, which makes the
 * EmptiableListContainer show its content view or its error message as the item count goes between
 * zero and nonzero.
 */
package com.obdaro.android.mln.app.ui.stream;

import android.app.Application;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.obdaro.android.mln.app.ui.stream.gallery.GalleryCellPresenter;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryCellViewHolder;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryImageData;
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperData;
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperPresenter;
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperViewHolder;
import com.obdaro.android.mln.categoryviewer.ArticleImageData;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.ListPresenter;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.StreamData;
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter;
import com.ixrotor.android.mln.streams.util.EmptiableListContainer;
import com.ixrotor.android.mln.streams.util.EmptyRecyclerViewWatcher;

import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StreamDataListAdapterTest {

    /**
     * JUnit makes a new test instance for each test method, so each test starts from this empty
     * adapter, and only the two listed data classes can become cells.
     */
    private final StreamDataListAdapter adapter = new StreamDataListAdapter(ImmutableList.of(
            new StreamAdapter.Extension<>(DateTopperData.class, new DateTopperPresenter.DateFactory(), new DateTopperViewHolder.Factory()),
            new StreamAdapter.Extension<>(GalleryImageData.class, new GalleryCellPresenter.Factory(), GalleryCellViewHolder.FACTORY)));

    /**
     * Each call uses the same image URL, position 0 and click action, so two images built here
     * differ only in their caption.
     */
    private static GalleryImageData image(String caption) {
        return new GalleryImageData(new ArticleImageData("http://api.example/content/v1/images/photo-red.png", caption, null), 0,
                new ClickAction(ClickAction.ScreenType.IMAGE_VIEWER, new MlnNavUri("1", "14", "gallery-1")));
    }

    @Test
    public void cellsAreKeptByIdWhileTheirItemStaysTheSame() {
        // This item has only an id and no extension for its class, so setData has nothing to build
        // a cell from.
        StreamData unknown = new StreamData() {
            @NotNull
            @Override
            public String getId() {
                return "unknown";
            }
        };
        // Three items go in but only two cells come out, so the gallery image, third in the data,
        // is cell 1.
        adapter.setData(ImmutableList.of(new DateTopperData(LocalDate.now()), unknown, image("Opening day")));
        // No extension takes the unknown item.
        assertEquals(2, adapter.getItemCount());
        // The presenters are kept so the next setData can be checked by identity rather than by
        // equality.
        ListPresenter<?> date = adapter.getCell(0).getPresenter();
        ListPresenter<?> photo = adapter.getCell(1).getPresenter();

        // The order flips: the photo is now cell 0 and the date topper cell 1.
        adapter.setData(ImmutableList.of(image("Opening day at the market"), new DateTopperData(LocalDate.now())));
        // The date topper moved from cell 0 to cell 1, yet the same presenter instance follows it.
        assertSame(date, adapter.getCell(1).getPresenter());
        // Same id, new caption: the cell gets a presenter for the new item.
        assertNotSame(photo, adapter.getCell(0).getPresenter());
        // Rendering builds and binds a view for each cell; the first text of cell 0 is the
        // caption, which shows the new presenter was bound to the new item.
        assertEquals("Opening day at the market", SampleStreams.texts(SampleStreams.render(adapter).get(0).itemView).get(0));
    }

    @Test
    public void anEmptyStreamShowsItsMessageInsteadOfTheList() {
        // The list here is a plain View, because the container only toggles the visibility of its
        // content.
        EmptiableListContainer container = new EmptiableListContainer(SampleStreams.context());
        View list = new View(SampleStreams.context());
        container.setContentView(list);
        // The watcher observes the adapter and drives the container from then on.
        new EmptyRecyclerViewWatcher(container).setAdapter(adapter);
        // The error is set while the adapter is still empty, so the message shows at once, in the
        // given color.
        container.setError(EmptiableListContainer.ErrorType.INTERNET, Color.RED, true);
        // The content view was added first, so the message is taken as the container's second
        // child.
        TextView message = (TextView) container.getChildAt(1);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(Color.RED, message.getCurrentTextColor());

        adapter.setData(ImmutableList.of(new DateTopperData(LocalDate.now())));
        // Each setData is followed by notifyDataSetChanged so that the watcher, as an observer of
        // the adapter, checks the item count again.
        adapter.notifyDataSetChanged();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, message.getVisibility());

        adapter.setData(ImmutableList.of());
        adapter.notifyDataSetChanged();
        // An empty list leaves the content INVISIBLE rather than GONE, so the exact value is
        // asserted.
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, message.getVisibility());
    }
}
