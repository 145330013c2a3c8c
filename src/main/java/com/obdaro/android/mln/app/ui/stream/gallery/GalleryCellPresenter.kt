/*
 * Binds one GalleryImageData to a gallery cell. On attach it pushes the image url and a caption
 * into the view. A tap comes back through launchImage, which hands the image's ClickAction to the
 * view. The Factory accepts every GalleryImageData.
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import com.obdaro.mlndata.content.impl.ClickAction
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

/**
 * Shows a gallery image with its caption; a tap opens it.
 */
class GalleryCellPresenter(private val data: GalleryImageData) : ListPresenter<GalleryCellPresenter.View> {

    interface View {
        fun setImage(url: String)
        fun setCaption(caption: String?)
        fun launch(action: ClickAction)
    }

    /**
     * Cleared on detach, so launchImage does nothing while no view is attached.
     */
    private var view by WeakRef<View>(null)

    override fun attachView(view: View) {
        this.view = view
        view.setImage(data.image.url)
        // The title wins. The description shows only when the title is null, and the caption is
        // null when both are.
        view.setCaption(data.image.title ?: data.image.description)
    }

    override fun detach() {
        view = null
    }

    override fun getViewType(): Class<View> = View::class.java

    fun launchImage() {
        view?.launch(data.action)
    }

    class Factory : StreamAdapter.PresenterFactory<GalleryImageData, View, GalleryCellPresenter> {

        override fun canCreate(data: GalleryImageData) = true

        override fun createPresenter(data: GalleryImageData) = GalleryCellPresenter(data)
    }
}
