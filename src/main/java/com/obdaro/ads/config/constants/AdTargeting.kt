package com.obdaro.ads.config.constants

/**
 * Constant utility.
 */
object AdTargeting {
    /**
     * Constant for set ContextID
     */
    const val AD_CONTEXT: String = "AdContext"

    /**
     * Constant for setting SlotId
     */
    const val AD_TYPE: String = "AdType"

    /**
     * Values are enum constant names such as "FRONT_PAGE" and "NATIVE", not the camel-case json
     * names.
     */
    fun createBase(contextId: ContextId, slotId: SlotId): Map<String, String> = mapOf(
            AD_CONTEXT to contextId.name,
            AD_TYPE to slotId.name
    )
}
