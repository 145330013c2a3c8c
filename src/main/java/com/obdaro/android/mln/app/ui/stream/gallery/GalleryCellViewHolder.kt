/*
 * Implements the gallery cell's view for GalleryCellPresenter. It finds the image and caption
 * views once from the inflated layout, draws what the presenter pushes, and routes the presenter's
 * click action from the item view. FACTORY ties the stream_gallery_cell layout to this holder.
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.util.showImage
import com.obdaro.android.mln.app.ui.stream.util.showText
import com.obdaro.mlndata.content.impl.ClickAction
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError
import com.ixrotor.android.mln.streams.adapter.LayoutViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.StreamRouter
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory

/**
 * A gallery image with its caption below.
 */
class GalleryCellViewHolder(itemView: View) : PresentableViewHolder<GalleryCellPresenter.View, GalleryCellPresenter>(itemView),
        GalleryCellPresenter.View {

    private val imageView = itemView.findViewWithError<ImageView>(R.id.image)
    private val captionView = itemView.findViewWithError<TextView>(R.id.caption)

    init {
        // The whole cell is the tap target. presenter is read at tap time, so a tap while no
        // presenter is bound does nothing.
        itemView.setOnClickListener { presenter?.launchImage() }
    }

    override fun setImage(url: String) {
        imageView.showImage(url)
    }

    override fun setCaption(caption: String?) {
        captionView.showText(caption)
    }

    override fun launch(action: ClickAction) {
        // The item view is what StreamRouter gets to start the screen from, so the cell must still
        // be attached to a context when the tap arrives.
        StreamRouter.route(itemView, action)
    }

    companion object {
        @JvmField
        val FACTORY: ViewHolderFactory<GalleryCellViewHolder> =
                LayoutViewHolderFactory(R.layout.stream_gallery_cell, GalleryCellViewHolder::class.java, ::GalleryCellViewHolder)
    }
}
