package com.ixrotor.android.mln.content

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

import timber.log.Timber

class ContentAppIdObservable(initial: Any?, v: String, private val delegate: Content) : ObservableProperty<String>(v) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        val id = newValue
        val current = oldValue
        if (current == id) {
            Timber.i("Ignore app id change to same value")
        } else {
            Timber.i("Changing app id from $current -> $id")
            // The cached value is cleared before the new id is emitted, so subscribers reacting to
            // the emission never see a value from the old app id.
            delegate.cachedWarden = null
            delegate.appBus.onNext(id)
        }
    }
}
