/*
 * Binds one VideoTeaseData to a VideoTeaseView. attachView pushes the fields into the view, and
 * the share and launch actions then go through the stored view until detach clears it. Factory
 * lets a StreamAdapter choose this presenter by the item's cellLayout.
 */
package com.obdaro.android.mln.app.ui.stream.video.tease

import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class VideoTeasePresenter(
        private val data: VideoTeaseData
) : ListPresenter<VideoTeasePresenter.VideoTeaseView> {

    override fun getViewType(): Class<VideoTeaseView> = VideoTeaseView::class.java


    override fun attachView(view: VideoTeaseView) {
        viewRef = view
        view.apply {
            setImagePreview(data.imageUrl)
            setTitle(data.title)
            setContent(data.content)
            setPubEpoch(data.pubEpoch)
            setListeners()
        }
    }

    /**
     * Set by attachView and cleared by detach; while it is null, shareNavigation and
     * launchNavigation do nothing.
     */
    private var viewRef: VideoTeaseView? by WeakRef(null)

    override fun detach() {
        // The view is told to detach before the reference is dropped.
        viewRef?.detach()
        viewRef = null
    }

    fun shareNavigation() {
        // Local copies let the null checks smart-cast, which a delegated property does not allow;
        // sharing is skipped when the item has no share data.
        val view = viewRef
        val shareData = data.share
        if (view != null && shareData != null) {
            view.share(shareData)
        }
    }

    fun launchNavigation() {
        viewRef?.navigateToStream(data.navUri)
    }

    interface VideoTeaseView {
        fun setImagePreview(imageUrl: String?)
        fun setTitle(title: String?)
        fun setContent(content: String?)
        fun setPubEpoch(pubEpoch: Long?)
        fun setListeners()
        fun share(data: Shareable.Share)
        fun navigateToStream(uri: MlnUri)
        fun detach()
    }

    class Factory(private val cellLayout: VideoTeaseData.Layout) :
            StreamAdapter.PresenterFactory<VideoTeaseData, VideoTeaseView, VideoTeasePresenter> {

        /**
         * Factory(SPAN) accepts only SPAN items and rejects SQUARE ones.
         */
        override fun canCreate(data: VideoTeaseData): Boolean =
                data.cellLayout == cellLayout

        override fun createPresenter(data: VideoTeaseData): VideoTeasePresenter =
                VideoTeasePresenter.fromData(data)

    }

    companion object {
        fun fromData(data: VideoTeaseData) =
                VideoTeasePresenter(data)
    }
}
