/*
 * Binds one VideoData to a VideoView in the stream list. attachView stores the view and pushes the
 * data into it. detach stops playback, detaches the view and drops it. Calls made while no view is
 * held are skipped. The Factory builds a presenter for every VideoData.
 */
package com.obdaro.android.mln.app.ui.stream.video

import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.Shareable
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class VideoPresenter(private val data: VideoData) : ListPresenter<VideoPresenter.VideoView> {

    private var viewRef by WeakRef<VideoView>(null)
    override fun getViewType() = VideoView::class.java
    var position: Long = 0
    var ccOn = false

    val shareData: Shareable.Share?
        get() = data.shareData

    val content: String?
        get() = data.content

    fun recordVideoView() {
        // Passes the subcategory's parent as the category. Nothing is recorded while no view is
        // held.
        viewRef?.onRecordVideoView(data.subCat?.parent, data.subCat, data.title, data.videoUrl)
    }

    override fun attachView(view: VideoView) {
        viewRef = view
        view.setData(data)
    }

    override fun detach() {
        // Stops the view first, so playback ends while the view is still bound, then detaches it.
        viewRef?.stop()
        viewRef?.detach()
        viewRef = null
    }

    interface VideoView {
        fun detach()
        fun setData(data: VideoData)
        fun stop()
        fun getShareData(): Shareable.Share?
        fun share(data: Shareable.Share)
        fun onRecordVideoView(cat: Category?, subcat: Subcategory?, title: String?, link: String?)
    }

    class Factory : StreamAdapter.PresenterFactory<VideoData, VideoView, VideoPresenter> {

        /**
         * Accepts every VideoData without checking its fields.
         */
        override fun canCreate(data: VideoData) = true

        override fun createPresenter(data: VideoData) = VideoPresenter(data)
    }
}
