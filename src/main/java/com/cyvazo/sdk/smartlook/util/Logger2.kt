package com.cyvazo.sdk.smartlook.util

import android.util.Log
import java.io.File

object Logger2 {

    fun log(level: Int, tag: String, e: Exception) {
        if (Logger3.allowedColors.contains(level)) Log.e(tag, Log.getStackTraceString(e))
    }

    fun logException(level: Int, tag: String, e: Exception) = log(level, tag, e)

    /**
     * format gets the file paths, comma separated, as its one argument.
     */
    fun logFiles(level: Int, tag: String, files: List<File>, format: String) =
        Logger3.log(level, tag, String.format(format, files.joinToString { it.path }))
}
