package com.obdaro.android.mln.app.ui.stream.util

import android.content.res.Resources
import com.obdaro.android.mln.R
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Publication times as the stream cells show them.
 */
object DateUtils {

    /**
     * How long ago the time was: "Just now" under a minute, then in minutes, hours and days
     * ("5 minutes ago"); after a week, the date itself. A time in the future counts as just now.
     */
    @JvmStatic
    fun formatElapsedTime(res: Resources, epochMillis: Long): String {
        val elapsed = System.currentTimeMillis() - epochMillis
        val minutes = TimeUnit.MILLISECONDS.toMinutes(elapsed).toInt()
        val hours = TimeUnit.MILLISECONDS.toHours(elapsed).toInt()
        val days = TimeUnit.MILLISECONDS.toDays(elapsed).toInt()
        return when {
            minutes < 1 -> res.getString(R.string.elapsed_just_now)
            hours < 1 -> res.getQuantityString(R.plurals.elapsed_minutes, minutes, minutes)
            days < 1 -> res.getQuantityString(R.plurals.elapsed_hours, hours, hours)
            days < 7 -> res.getQuantityString(R.plurals.elapsed_days, days, days)
            else -> DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(epochMillis))
        }
    }
}
