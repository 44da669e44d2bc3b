package com.cyvazo.sdk.smartlook.util

import android.util.Log

/**
 * Writes to android.util.Log only the messages whose level is in allowedColors. Level 0 holds the
 * messages meant for the app developer and is the only one allowed by default.
 */
object Logger3 {

    var allowedColors: MutableList<Int?> = mutableListOf(0)

    fun log(level: Int, tag: String, msg: String) {
        if (allowedColors.contains(level)) Log.i(tag, msg)
    }

    fun d(level: Int, tag: String, msg: String) {
        if (allowedColors.contains(level)) Log.d(tag, msg)
    }
}
