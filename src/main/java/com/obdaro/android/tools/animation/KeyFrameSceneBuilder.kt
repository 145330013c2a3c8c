/*
 * Builds int or float timelines for a scene of totalFrames frames and converts frame indices into
 * fractions of that scene.
 */
package com.obdaro.android.tools.animation

import com.google.common.base.Preconditions

class KeyFrameSceneBuilder(val totalFrames:Int) {

    fun ofInts(startValue:Int, endValue:Int) = TimelineBuilder.IntTimeline.create(this, startValue, endValue)
    fun ofFloats(startValue: Float, endValue: Float) = TimelineBuilder.FloatTimeline.create(this, startValue, endValue)

    internal fun convertFrame(frame:Int):Float {
        // Frames outside the scene throw: with 10 frames, frame 5 gives 0.5, and frame 10 fails.
        Preconditions.checkArgument(frame in 0..(totalFrames - 1), "Unable to convert frame that is outside of the scene: $frame")
        return frame * 1f/totalFrames
    }

    companion object {
        var NO_FRAME = -1
    }
}
