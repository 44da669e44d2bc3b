/*
 * Builds a width-by-height ARGB_8888 bitmap whose every pixel is set to one colour by eraseColor.
 */
package com.cyvazo.sdk.smartlook.util

import android.graphics.Bitmap
import android.support.annotation.ColorInt

object BitmapUtils {

    fun createSolidBitmap(width: Int, height: Int, @ColorInt color: Int): Bitmap {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            eraseColor(color)
        }
    }
}
