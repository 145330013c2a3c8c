package com.obdaro.android.tools.animation

/**
 * Timelines of a [KeyFrameSceneBuilder] scene: a value that runs from a start to an end value over
 * the scene's frames.
 */
class TimelineBuilder private constructor() {

    class IntTimeline private constructor(val scene: KeyFrameSceneBuilder, val startValue: Int, val endValue: Int) {
        companion object {
            /**
             * JvmStatic lets Java call IntTimeline.create(...) without going through Companion.
             */
            @JvmStatic
            fun create(scene: KeyFrameSceneBuilder, startValue: Int, endValue: Int) = IntTimeline(scene, startValue, endValue)
        }
    }

    class FloatTimeline private constructor(val scene: KeyFrameSceneBuilder, val startValue: Float, val endValue: Float) {
        companion object {
            @JvmStatic
            fun create(scene: KeyFrameSceneBuilder, startValue: Float, endValue: Float) = FloatTimeline(scene, startValue, endValue)
        }
    }
}
