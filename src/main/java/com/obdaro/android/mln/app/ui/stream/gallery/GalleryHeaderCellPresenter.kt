/*
 * Pushes a gallery header's title, description and image count into its view once, on attach. It
 * keeps no reference to the view, so detach has nothing to clear. The Factory accepts every
 * GalleryHeaderCellData.
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

/**
 * Shows the head of a gallery stream.
 */
class GalleryHeaderCellPresenter(private val data: GalleryHeaderCellData) : ListPresenter<GalleryHeaderCellPresenter.View> {

    interface View {
        fun setTitle(title: String?)
        fun setDescription(description: String?)
        fun setImageCount(count: Int)
    }

    override fun attachView(view: View) {
        view.setTitle(data.title)
        view.setDescription(data.description)
        view.setImageCount(data.imageCount)
    }

    /**
     * Nothing to release: attachView stores neither the view nor any subscription.
     */
    override fun detach() {
    }

    override fun getViewType(): Class<View> = View::class.java

    class Factory : StreamAdapter.PresenterFactory<GalleryHeaderCellData, View, GalleryHeaderCellPresenter> {

        override fun canCreate(data: GalleryHeaderCellData) = true

        override fun createPresenter(data: GalleryHeaderCellData) = GalleryHeaderCellPresenter(data)
    }
}
