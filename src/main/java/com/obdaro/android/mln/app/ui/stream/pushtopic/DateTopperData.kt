package com.obdaro.android.mln.app.ui.stream.pushtopic

import com.ixrotor.android.mln.streams.adapter.StreamData

import org.joda.time.LocalDate

/**
 * The heading over a day's items in a notification stream.
 */
data class DateTopperData(val date: LocalDate) : StreamData {

    override val id: String
        get() = "date.$date"
}
