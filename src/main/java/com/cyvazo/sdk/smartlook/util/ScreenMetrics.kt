/*
 * Reports screen size, density, dpi and orientation. Width and height come from the display's real
 * size once updateScreenSize has run on API 17 or newer. Until then, or on older releases, they
 * come from the system display metrics, which may leave out system bars. All other values are read
 * fresh from system resources on each call.
 */
package com.cyvazo.sdk.smartlook.util

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.os.Build
import kotlin.math.hypot

object ScreenMetrics {

    // -1 means the real size has not been measured yet
    private var screenWidth = -1f
    private var screenHeight = -1f

    @JvmStatic
    fun updateScreenSize(activity: Activity) {
        // Measures only once: after the first run both fields differ from -1, so later calls keep
        // the first size, even after a rotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && screenWidth == -1f && screenHeight == -1f) {
            val size = Point()
            activity.windowManager.defaultDisplay.getRealSize(size)
            screenWidth = size.x.toFloat()
            screenHeight = size.y.toFloat()
        }
    }

    @JvmStatic
    fun getScreenWidth(): Float {
        return if (screenWidth == -1f) {
            Resources.getSystem().displayMetrics.widthPixels.toFloat()
        } else {
            screenWidth
        }
    }

    @JvmStatic
    fun getScreenHeight(): Float {
        return if (screenHeight == -1f) {
            Resources.getSystem().displayMetrics.heightPixels.toFloat()
        } else {
            screenHeight
        }
    }

    /**
     * Example: 1080 by 1920 pixels gives a diagonal of about 2202.9 pixels.
     */
    @JvmStatic
    fun getScreenDiagonal(): Float = hypot(getScreenWidth().toDouble(), getScreenHeight().toDouble()).toFloat()

    @JvmStatic
    fun getXdpi(): Float = Resources.getSystem().displayMetrics.xdpi

    @JvmStatic
    fun getYdpi(): Float = Resources.getSystem().displayMetrics.ydpi

    @JvmStatic
    fun getDensity(): Float = Resources.getSystem().displayMetrics.density

    @JvmStatic
    fun getOrientation(): Int? {
        // Maps portrait to 0 and landscape to 1. Undefined or any other value gives null.
        return when (Resources.getSystem().configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> 0
            Configuration.ORIENTATION_LANDSCAPE -> 1
            else -> null
        }
    }

    @JvmStatic
    fun getOrientedHeight(): Int {
        return when (Resources.getSystem().configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> Resources.getSystem().displayMetrics.heightPixels
            Configuration.ORIENTATION_LANDSCAPE -> Resources.getSystem().displayMetrics.widthPixels
            else -> Resources.getSystem().displayMetrics.heightPixels
        }
    }
}
