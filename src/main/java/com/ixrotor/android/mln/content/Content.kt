package com.ixrotor.android.mln.content

import com.obdaro.mlndata.content.warden.ContentWarden

import rx.subjects.PublishSubject

/**
 * The content of the app currently shown: its id, and the warden loaded for it. Changing the id
 * drops the cached warden and announces the new id on [appBus].
 */
class Content(appId: String) {

    var cachedWarden: ContentWarden? = null

    /**
     * A PublishSubject replays nothing, so subscribers see only ids set after they subscribe.
     */
    val appBus: PublishSubject<String> = PublishSubject.create()

    var appId: String by ContentAppIdObservable(appId, this)
}
