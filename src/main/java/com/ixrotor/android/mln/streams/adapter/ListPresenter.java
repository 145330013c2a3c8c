package com.ixrotor.android.mln.streams.adapter;

/**
 * Presents one stream item on a view of type VIEW while the view is attached.
 */
public interface ListPresenter<VIEW> {

    void attachView(VIEW view);

    /**
     * Ends the attachment made by attachView; the holder calls it before binding another
     * presenter.
     */
    void detach();

    Class<VIEW> getViewType();
}
