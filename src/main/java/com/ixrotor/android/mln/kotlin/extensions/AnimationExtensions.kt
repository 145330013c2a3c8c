/*
 * Chainable ObjectAnimator helpers that each register one listener, folding start and repeat into
 * one callback and cancel and end into another, and return the animator.
 */
package com.ixrotor.android.mln.kotlin.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator

fun ObjectAnimator.onStart(onStart: (Animator?) -> Unit): ObjectAnimator {
    addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator?) {
            onStart(animation)
        }

        // Repeats also count as starts, so onStart runs once for every cycle of a repeating
        // animation.
        override fun onAnimationRepeat(animation: Animator?) {
            onStart(animation)
        }
    })
    return this
}

fun ObjectAnimator.onStop(onStop: (Animator?) -> Unit): ObjectAnimator {
    addListener(object : AnimatorListenerAdapter() {
        // Android's animator calls onAnimationEnd after onAnimationCancel, so onStop can run twice
        // for a cancelled animation.
        override fun onAnimationCancel(animation: Animator?) {
            onStop(animation)
        }

        override fun onAnimationEnd(animation: Animator?) {
            onStop(animation)
        }
    })
    return this
}
