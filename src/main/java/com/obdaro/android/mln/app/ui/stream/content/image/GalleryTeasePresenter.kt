/*
 * Feeds a gallery tease to its View: attachView pushes the title, image URLs and time at once, and
 * launchGallery hands the content's click action back to the view to route. The view is held
 * through a WeakRef delegate and cleared on detach.
 */
package com.obdaro.android.mln.app.ui.stream.content.image

import com.obdaro.mlndata.content.impl.ClickAction
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

/**
 * Shows a gallery tease: the title and as many of the gallery's images as its format holds; a tap
 * opens the gallery.
 */
class GalleryTeasePresenter(private val data: GalleryTeaseStreamData) : ListPresenter<GalleryTeasePresenter.View> {

    interface View {
        fun setTitle(title: String?)
        fun setImages(urls: List<String>)
        fun setPubTime(epochMillis: Long?)
        fun launch(action: ClickAction)
    }

    private var view by WeakRef<View>(null)

    override fun attachView(view: View) {
        this.view = view
        view.setTitle(data.content.title)
        // take caps the list at the format's count, e.g. 7 images give 3 URLs in TRIPLE and all 7
        // in SCROLLER; fewer images than the count give only those.
        view.setImages(data.images.take(data.format.imageCount).map { it.url })
        view.setPubTime(data.content.pubEpoch)
    }

    override fun detach() {
        view = null
    }

    override fun getViewType(): Class<View> = View::class.java

    fun launchGallery() {
        // While no view is set, the tap is dropped.
        view?.launch(data.content.clickAction)
    }

    /**
     * Takes the teases of its display format.
     */
    class Factory(private val format: GalleryTeaseStreamData.DisplayFormat) :
            StreamAdapter.PresenterFactory<GalleryTeaseStreamData, View, GalleryTeasePresenter> {

        /**
         * Only teases of exactly this format match this factory.
         */
        override fun canCreate(data: GalleryTeaseStreamData) = data.format == format

        override fun createPresenter(data: GalleryTeaseStreamData) = GalleryTeasePresenter(data)
    }
}
