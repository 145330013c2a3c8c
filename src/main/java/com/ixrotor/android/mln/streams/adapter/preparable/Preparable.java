package com.ixrotor.android.mln.streams.adapter.preparable;

import android.support.annotation.NonNull;

/**
 * A presenter whose cell is shown only once it has prepared what it shows.
 */
public interface Preparable {

    /**
     * Tells the listener that the cell can be shown, or that preparing goes on in the background
     * and the cell stays hidden until it completes.
     */
    interface PrepListener {
        void onPrepComplete();

        void onPrepBackgrounded();
    }

    void prepare(@NonNull PrepListener listener);

    /**
     * Called when the cell's item leaves the stream; the adapter ignores any report that comes
     * after.
     */
    void cancelPrepare();
}
