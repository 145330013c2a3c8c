package com.obdaro.ads.config.constants

/**
 * Constants for referencing ad contexts.
 */
enum class ContextId {
    APP_OPEN,
    FRONT_PAGE,
    CATEGORY,
    ARTICLE,
    MEDIA;

    /**
     * Json names are camel case, for example "frontPage" maps to FRONT_PAGE.
     */
    companion object {
        /**
         * Convert context name from json to static representation.
         */
        @JvmStatic
        fun parse(name: String) = when (name) {
            "appOpen" -> ContextId.APP_OPEN
            "frontPage" -> ContextId.FRONT_PAGE
            "category" -> ContextId.CATEGORY
            "article" -> ContextId.ARTICLE
            "media" -> ContextId.MEDIA
            else -> null
        }
    }
}
