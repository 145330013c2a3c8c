/*
 * Declares the ad formats a network can serve. For each supported format, a factory method takes a
 * ContextId and returns a request of the matching AdRequest subtype, or null when the network
 * gives no request for that context.
 */
package com.obdaro.android.mln.ads.mediation

import com.obdaro.ads.config.constants.ContextId

interface AdNetwork {
    interface Video : AdNetwork {
        fun createVideoAdRequest(contextId: ContextId): AdRequest.Video?
    }
    interface Banner : AdNetwork {
        fun createBannerRequest(contextId: ContextId): AdRequest.Banner?
    }
    interface Rectangle : AdNetwork {
        fun createRectangleAdRequest(contextId: ContextId): AdRequest.Rectangle?
    }
    interface Stream : AdNetwork {
        fun createStreamRequest(contextId: ContextId): AdRequest.Stream?
    }
    interface AppOpen : AdNetwork {
        fun createAppOpenRequest(contextId: ContextId): AdRequest.AppOpen?
    }
}
