package com.obdaro.android.mln.app.ui.stream.content.article

import android.view.View

import com.obdaro.android.mln.R
import com.ixrotor.android.mln.streams.adapter.LayoutViewHolderFactory

/**
 * A notification row: the alert's title and subtitle beside a small image, if it has one.
 */
class NotificationTeaseViewHolder(itemView: View, hasImage: Boolean) : ArticleTeaseViewHolder(itemView, hasImage, true) {

    /**
     * Summary is always on, so the subtitle shows whenever the presenter passes one.
     */
    class Factory(hasImage: Boolean) : LayoutViewHolderFactory<NotificationTeaseViewHolder>(
            R.layout.stream_notification_tease, NotificationTeaseViewHolder::class.java,
            { NotificationTeaseViewHolder(it, hasImage) })
}
