/*
 * Names the ad slot kinds and maps their JSON spellings to them; parse returns null for any other
 * string, including a null input.
 */
package com.obdaro.ads.config.constants

enum class SlotId {
    NATIVE,
    BANNER,
    RECTANGLE,
    VIDEO_PLAY;

    companion object {
        /**
         * Convert slot name from json to static representation.
         */
        @JvmStatic
        fun parse(name: String?) = when (name) {
            "native" -> SlotId.NATIVE
            "banner" -> SlotId.BANNER
            "rectangle" -> SlotId.RECTANGLE
            "videoPlay" -> SlotId.VIDEO_PLAY
            else -> null
        }
    }
}
