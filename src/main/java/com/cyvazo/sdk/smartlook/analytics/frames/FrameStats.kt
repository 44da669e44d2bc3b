/*
 * Holds aggregate frame-rendering statistics and formats them as a multi-line, human-readable
 * report.
 */
package com.cyvazo.sdk.smartlook.analytics.frames

data class FrameStats(
    val renderedFrames: Int,
    val jankyFrames: Int,
    val jankyFramePercentage: Float,
    var avgRenderDuration: Float,
    var avgLayoutMeasureDuration: Float,
    var avgDrawDuration: Float,
    var avgGpuCommandsDuration: Float,
    var avgAnimationDuration: Float
) {
    /**
     * Writes one line per field, with each float given two decimals. Example: a
     * jankyFramePercentage of 12.345 prints "12.35% of all frames", so the value must already be
     * on a 0–100 scale. String.format uses the default locale, so the decimal separator can be a
     * comma.
     */
    override fun toString() = with(StringBuilder()) {
        append("frames rendered: $renderedFrames\n")
        append("janky frames: $jankyFrames (${"%.2f".format(jankyFramePercentage)}% of all frames)\n")
        append("average render duration: ${"%.2f".format(avgRenderDuration)} ms\n")
        append("average layout measure duration: ${"%.2f".format(avgLayoutMeasureDuration)} ms\n")
        append("average draw duration: ${"%.2f".format(avgDrawDuration)} ms\n")
        append("average GPU commands duration: ${"%.2f".format(avgGpuCommandsDuration)} ms\n")
        append("average animation duration: ${"%.2f".format(avgAnimationDuration)} ms\n")
        // Inside with, this resolves to the StringBuilder's toString rather than this class's, so
        // the call does not recurse.
        toString()
    }
}
