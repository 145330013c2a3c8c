package com.obdaro.android.mln.app.ui.stream.data

import com.obdaro.mlndata.content.uri.MlnUri

/**
 * The content alert cell of a stream: the newest alert from the target's feeds and the user's
 * alert subscriptions, no older than maxAgeMillis.
 */
class ContentAlertStreamData(val target: MlnUri, val maxAgeMillis: Long) : RemovableStreamData() {

    /**
     * One id per target; maxAgeMillis takes no part in it, so it cannot tell two cells apart.
     */
    override val id: String
        get() = "content_alert." + target.asStringUrl()
}
