package com.ixrotor.android.mln.kotlin.extensions

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property that holds its value weakly: it reads null once the value is collected.
 */
class WeakRef<T>(initial: T?) : ReadWriteProperty<Any?, T?> {
    /**
     * A WeakReference may hold null, so a null initial value simply reads back as null.
     */
    private var reference = WeakReference(initial)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        // A new reference replaces the old one, so the previous value is no longer reachable
        // through this property.
        reference = WeakReference(value)
    }
}

/**
 * A read-only property that holds its value weakly, for code that must not outlive it: reading it
 * after the value is collected throws.
 */
class CheckedWeakRef<T : Any>(value: T) {
    private val reference = WeakReference(value)

    /**
     * The exception names the property, so a read after collection can be traced.
     */
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T =
            reference.get() ?: throw IllegalStateException("${property.name} was collected")
}
