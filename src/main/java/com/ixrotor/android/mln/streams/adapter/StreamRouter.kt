package com.ixrotor.android.mln.streams.adapter

import android.content.Context
import android.content.ContextWrapper
import android.view.View

import timber.log.Timber

/**
 * Carries what a stream's cells ask for (content to open, an action to take) to an [Acceptor]
 * that can do it: the first one on the cell's context chain that takes it, from the screen hosting
 * the stream out to the application.
 */
class StreamRouter private constructor() {

    interface Acceptor {
        /**
         * True when the route was taken.
         */
        fun acceptRoute(context: Context, route: Any): Boolean
    }

    companion object {
        @JvmStatic
        fun route(view: View, route: Any): Boolean {
            val origin = view.context
            var context: Context? = origin
            while (context != null) {
                if (context is Acceptor && context.acceptRoute(origin, route)) {
                    return true
                }
                // Unwraps one ContextWrapper layer at a time; a context that is no wrapper ends
                // the walk.
                context = (context as? ContextWrapper)?.baseContext
            }
            val app = origin.applicationContext
            // The application is asked last, unless the walk already reached it. Every acceptor
            // gets the view's own context, not its own.
            if (app !== origin && app is Acceptor && app.acceptRoute(origin, route)) {
                return true
            }
            Timber.w("Nothing accepts the stream route %s", route)
            return false
        }
    }
}
