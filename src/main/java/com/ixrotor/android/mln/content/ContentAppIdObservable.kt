/*
 * Property delegate for a content's app id: assigning a different value clears the content's
 * cachedWarden and emits the new id through its appBus, while assigning the same value only logs.
 */
package com.ixrotor.android.mln.content

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

import timber.log.Timber

class ContentAppIdObservable(initialValue: String, private val content: Content) : ObservableProperty<String>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        if (oldValue == newValue) {
            Timber.i("Ignore app id change to same value")
        } else {
            Timber.i("Changing app id from $oldValue -> $newValue")
            // The cache is cleared before emitting, so appBus subscribers cannot read a warden
            // cached for the old id.
            content.cachedWarden = null
            content.appBus.onNext(newValue)
        }
    }
}
