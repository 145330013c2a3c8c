package com.obdaro.android.mln.ads.mediation

import java.util.Random

/**
 * The audience segments sent with DFP requests. With NC segmentation on, each app run falls into
 * one of the A/B test groups, drawn once per process so every request of the run carries the same
 * group.
 */
class SegmentationManager(private val useNcSegmentation: Boolean) {

    data class Segment(val key: String, val value: String)

    /**
     * The same group for every instance of this class.
     */
    fun getSegments(): List<Segment> =
        if (useNcSegmentation) listOf(Segment(NC_SEGMENT_KEY, runGroup)) else emptyList()

    companion object {
        private const val NC_SEGMENT_KEY = "ncseg"
        private val GROUPS = listOf("A", "B")
        /**
         * Held in the companion and lazily drawn, so it is one draw per process. Each group is
         * equally likely.
         */
        private val runGroup: String by lazy { GROUPS[Random().nextInt(GROUPS.size)] }
    }
}
