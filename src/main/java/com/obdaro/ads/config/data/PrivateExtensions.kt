package com.obdaro.ads.config.data

import java.util.logging.Logger

/**
 * Looked up per access, keyed by the receiver's simple class name, so each call returns the shared
 * logger for that name.
 */
internal val <T : Any> T.logger
    get() = Logger.getLogger(javaClass.simpleName)

// Drops every entry whose key or value is null.
internal fun <KEY, VALUE> Map<out KEY?, VALUE?>.filterNotNull() : Map<KEY, VALUE> {
    // When two non-null keys appear, the later entry overwrites the earlier one.
    val result = HashMap<KEY, VALUE>()
    for ((k, v) in this) {
        if (k != null && v != null) {
            result[k] = v
        }
    }
    return result
}
