/*
 * Turns raw device angles from OrientationEventListener into Surface rotation buckets. The
 * abstract onOrientationModeChanged, which subclasses implement, fires only when the bucket
 * differs from the last one.
 */
package com.cyvazo.sdk.smartlook.analytics.orientation

import android.content.Context
import android.view.OrientationEventListener
import android.view.Surface

internal abstract class ScreenOrientationListener : OrientationEventListener {
    private var lastOrientation: Int = Surface.ROTATION_0

    constructor(context: Context) : super(context)

    constructor(context: Context, rate: Int) : super(context, rate)

    abstract fun onOrientationModeChanged(oldOrientation: Int, newOrientation: Int)

    override fun onOrientationChanged(orientation: Int) {
        // Negative values mean the angle is unknown, such as when the device lies flat, and are
        // ignored.
        if (orientation < 0) return

        // Example: 300 maps to ROTATION_270, while 330 falls to else and gives ROTATION_0.
        // ROTATION_180 is never produced.
        val currentOrientation = when {
            0 <= orientation && orientation <= 45 -> Surface.ROTATION_0
            46 <= orientation && orientation <= 135 -> Surface.ROTATION_90
            // Upside-down is reported as ROTATION_0
            136 <= orientation && orientation <= 225 -> Surface.ROTATION_0
            226 <= orientation && orientation <= 315 -> Surface.ROTATION_270

            else -> Surface.ROTATION_0
        }

        // Starts at ROTATION_0, so initial angles in that bucket fire no callback. The old value
        // is passed before being overwritten.
        if (currentOrientation != lastOrientation) {
            onOrientationModeChanged(lastOrientation, currentOrientation)
            lastOrientation = currentOrientation
        }
    }
}
