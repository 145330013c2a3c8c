package com.ixrotor.android.mln.streams.adapter.hookable;

import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;

/**
 * Tints each cell of a stream that can be tinted, as it is bound.
 */
public class StreamTintHook {

    public interface Tintable {
        void setTint(@ColorInt int tint);
    }

    @ColorInt
    private final int color;

    public StreamTintHook(@ColorInt int color) {
        this.color = color;
    }

    /**
     * Holders that are not Tintable are left alone, and every Tintable holder gets the same
     * colour.
     */
    public void onBind(RecyclerView.ViewHolder holder) {
        if (holder instanceof Tintable) {
            ((Tintable) holder).setTint(color);
        }
    }
}
