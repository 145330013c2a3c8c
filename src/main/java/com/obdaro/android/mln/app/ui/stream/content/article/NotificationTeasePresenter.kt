package com.obdaro.android.mln.app.ui.stream.content.article

import com.ixrotor.android.mln.streams.adapter.StreamAdapter

/**
 * Shows a pushed article in a notification stream, with its summary as a subtitle if asked for.
 */
class NotificationTeasePresenter(data: ArticleStreamData, hasSubtitle: Boolean) :
        ArticleTeasePresenter(data, true, if (hasSubtitle) data.content.description else null) {

    /**
     * Takes every article row.
     */
    class Factory(private val hasSubtitle: Boolean) :
            StreamAdapter.PresenterFactory<ArticleStreamData, View, NotificationTeasePresenter> {

        /**
         * Accepts every row whatever its image and summary, unlike ArticleTeasePresenter.Factory.
         */
        override fun canCreate(data: ArticleStreamData) = true

        /**
         * The subtitle is the raw description, so condensed rows still show it when a subtitle is
         * asked for.
         */
        override fun createPresenter(data: ArticleStreamData) = NotificationTeasePresenter(data, hasSubtitle)
    }
}
