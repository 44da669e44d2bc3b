/*
 * Reduces a Surface rotation constant to 0 or 1, and any other value maps to 0.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.events.orientation

import android.view.Surface

object OrientationMapper {

    /**
     * 0 for portrait rotations (ROTATION_0, ROTATION_180), 1 for landscape ones (ROTATION_90, ROTATION_270).
     */
    fun toSimpleOrientation(rotation: Int): Int = when (rotation) {
        Surface.ROTATION_90, Surface.ROTATION_270 -> 1
        else -> 0
    }
}
