package com.obdaro.android.mln.articles;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.Subcategory;

/**
 * How far down a subcategory's stream the user got: the farthest item position seen at the
 * bottom of the list while it scrolled. {@link #sendMetric()} records it as a stream scroll
 * event and starts over; nothing is recorded while the list was not scrolled.
 */
public class ScrollMetric {
    private static final int NOT_SCROLLED = -1;

    private final Subcategory subcategory;
    @Nullable
    private RecyclerView recyclerView;
    private int farthestPosition = NOT_SCROLLED;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            // The last attached child is the lowest visible row. With no children the index is -1
            // and getChildAt returns null.
            final View last = view.getChildAt(view.getChildCount() - 1);
            if (last != null) {
                // An unbound row reports NO_POSITION, which is -1 like NOT_SCROLLED. It therefore
                // never counts as scrolling.
                farthestPosition = Math.max(farthestPosition, view.getChildAdapterPosition(last));
            }
        }
    };

    public ScrollMetric(Subcategory subcategory, RecyclerView recyclerView) {
        this.subcategory = subcategory;
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    public void sendMetric() {
        if (recyclerView != null && farthestPosition != NOT_SCROLLED) {
            final MLNSession session = MLNSession.getExistingInstance(recyclerView.getContext());
            session.recordEvent(session.getEventFactory().createStreamScrollEvent(subcategory, farthestPosition));
        }
        // Reset even when nothing was recorded, so each metric covers only the scrolling since the
        // last send.
        farthestPosition = NOT_SCROLLED;
    }

    /**
     * Stops watching the list and forgets what was seen.
     */
    public void clear() {
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
            recyclerView = null;
        }
        farthestPosition = NOT_SCROLLED;
    }
}
