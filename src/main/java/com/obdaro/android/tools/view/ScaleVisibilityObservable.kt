/*
 * Int delegate holding a visibility; each assignment of a different value starts an animation
 * toward it through the ScaleVisibilityAnimator.
 */
package com.obdaro.android.tools.view

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ScaleVisibilityObservable(initial: Any?, visibility: Int, private val delegate: ScaleVisibilityAnimator) : ObservableProperty<Int>(visibility) {
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        if (oldValue != newValue) {
            delegate.doAnimation(newValue)
        }
    }
}
