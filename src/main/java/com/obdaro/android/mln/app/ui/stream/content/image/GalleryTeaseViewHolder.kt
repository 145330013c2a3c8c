/*
 * Shows a gallery tease: the presenter pushes the title, image URLs and time, and a tap goes back
 * to the presenter, which hands the click action back here to route. setImages grows or shrinks
 * the image row's children to match the URL count, so a recycled holder reuses the ImageViews from
 * its earlier bind. The format fixed when the holder is made decides how each image is sized.
 */
package com.obdaro.android.mln.app.ui.stream.content.image

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.util.showImage
import com.obdaro.android.mln.app.ui.stream.util.showPubTime
import com.obdaro.mlndata.content.impl.ClickAction
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError
import com.ixrotor.android.mln.streams.adapter.LayoutViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.StreamRouter
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.utils.AppThemeTinter

/**
 * A gallery tease: its images share the row's width, or for the scroller stand side by side in a
 * row that scrolls.
 */
class GalleryTeaseViewHolder(itemView: View, private val format: GalleryTeaseStreamData.DisplayFormat) :
        PresentableViewHolder<GalleryTeasePresenter.View, GalleryTeasePresenter>(itemView),
        GalleryTeasePresenter.View, StreamTintHook.Tintable {

    private val titleView = itemView.findViewWithError<TextView>(R.id.title)
    private val pubTimeView = itemView.findViewWithError<TextView>(R.id.pub_time)
    private val imagesView = itemView.findViewWithError<LinearLayout>(R.id.images)
    /**
     * One pixel height for every image; scroller images are squares of this size.
     */
    private val imageHeight = itemView.resources.getDimensionPixelSize(R.dimen.gallery_tease_image_height)

    init {
        // A tap while no presenter is set does nothing.
        itemView.setOnClickListener { presenter?.launchGallery() }
    }

    override fun setTitle(title: String?) {
        titleView.text = title
    }

    override fun setImages(urls: List<String>) {
        // Adds ImageViews until there is one per URL; children already there are kept and reused.
        while (imagesView.childCount < urls.size) {
            // Scroller images keep a fixed square size, so the row can be wider than the screen;
            // other formats give each image width 0 and weight 1, which splits the width equally,
            // e.g. three images take a third each.
            val params = if (format == GalleryTeaseStreamData.DisplayFormat.SCROLLER)
                LinearLayout.LayoutParams(imageHeight, imageHeight)
            else
                LinearLayout.LayoutParams(0, imageHeight, 1f)
            imagesView.addView(ImageView(itemView.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }, params)
        }
        // Drops children left over from a bind with more URLs, e.g. 4 children and 2 URLs removes
        // 2 starting at index 2; with equal counts it removes none.
        imagesView.removeViews(urls.size, imagesView.childCount - urls.size)
        // Each URL is loaded into the child at its own index, so child order matches URL order.
        urls.forEachIndexed { index, url -> (imagesView.getChildAt(index) as ImageView).showImage(url) }
    }

    override fun setPubTime(epochMillis: Long?) {
        pubTimeView.showPubTime(epochMillis)
    }

    override fun launch(action: ClickAction) {
        StreamRouter.route(itemView, action)
    }

    override fun setTint(tint: Int) {
        pubTimeView.setTextColor(tint)
        AppThemeTinter(tint, false).tintForeground(itemView)
    }

    companion object {
        @JvmStatic
        fun factory(format: GalleryTeaseStreamData.DisplayFormat): ViewHolderFactory<GalleryTeaseViewHolder> =
                LayoutViewHolderFactory(R.layout.stream_gallery_tease, GalleryTeaseViewHolder::class.java) {
                    // Each holder takes the format given to the factory, which fixes its image
                    // sizing.
                    GalleryTeaseViewHolder(it, format)
                }
    }
}
