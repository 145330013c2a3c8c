package com.ixrotor.android.mln.streams.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A stream cell that is its presenter's view: binding a presenter attaches this holder to it.
 */
public abstract class PresentableViewHolder<VIEW, PRESENTER extends ListPresenter<VIEW>> extends RecyclerView.ViewHolder {

    @Nullable
    private PRESENTER presenter;

    public PresentableViewHolder(View itemView) {
        super(itemView);
    }

    @Nullable
    public PRESENTER getPresenter() {
        return presenter;
    }

    /**
     * Detaches the presenter shown so far, then attaches the given one; null leaves the cell
     * without a presenter.
     */
    @SuppressWarnings("unchecked")
    public void bindPresenter(@Nullable PRESENTER newPresenter) {
        // Detach first, so a presenter never stays attached to a holder that now shows another
        // one.
        if (presenter != null) {
            presenter.detach();
        }
        presenter = newPresenter;
        if (newPresenter != null) {
            // The holder itself must be a VIEW; this unchecked cast is not checked at runtime
            // here.
            newPresenter.attachView((VIEW) this);
        }
    }
}
