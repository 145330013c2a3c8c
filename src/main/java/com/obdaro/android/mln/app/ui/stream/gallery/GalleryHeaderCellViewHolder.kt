/*
 * Implements the gallery header's view. The title, description and count text views are found once
 * from the stream_gallery_header layout and filled from GalleryHeaderCellPresenter. As a
 * StreamTintHook.Tintable it also takes the stream's tint.
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import android.view.View
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.util.showText
import com.ixrotor.android.mln.kotlin.extensions.findViewWithError
import com.ixrotor.android.mln.streams.adapter.LayoutViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook

/**
 * The head of a gallery stream: title, description and the number of images.
 */
class GalleryHeaderCellViewHolder(itemView: View) :
        PresentableViewHolder<GalleryHeaderCellPresenter.View, GalleryHeaderCellPresenter>(itemView),
        GalleryHeaderCellPresenter.View, StreamTintHook.Tintable {

    private val titleView = itemView.findViewWithError<TextView>(R.id.title)
    private val descriptionView = itemView.findViewWithError<TextView>(R.id.description)
    private val countView = itemView.findViewWithError<TextView>(R.id.image_count)

    override fun setTitle(title: String?) {
        titleView.text = title
    }

    override fun setDescription(description: String?) {
        descriptionView.showText(description)
    }

    override fun setImageCount(count: Int) {
        // The count both picks the plural form and fills the string's placeholder. For example, 1
        // and 12 select different quantity forms of gallery_image_count, each showing its own
        // number.
        countView.text = itemView.resources.getQuantityString(R.plurals.gallery_image_count, count, count)
    }

    override fun setTint(tint: Int) {
        // Only the count text takes the tint; the title and description keep their layout colors.
        countView.setTextColor(tint)
    }

    companion object {
        @JvmField
        val FACTORY: ViewHolderFactory<GalleryHeaderCellViewHolder> = LayoutViewHolderFactory(
                R.layout.stream_gallery_header, GalleryHeaderCellViewHolder::class.java, ::GalleryHeaderCellViewHolder)
    }
}
