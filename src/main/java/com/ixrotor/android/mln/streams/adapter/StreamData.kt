package com.ixrotor.android.mln.streams.adapter

/**
 * One item of a stream. The id tells items apart when the stream is updated.
 */
interface StreamData {
    /**
     * Must stay stable across updates: setData keeps a cell only for the same id and an equal
     * item.
     */
    val id: String

    /**
     * An item that may span the whole width of a multi-column stream.
     */
    interface Spannable {
        fun isWide(): Boolean
    }
}
