/*
 * Turns epoch milliseconds into an ISO-8601 UTC timestamp with milliseconds, building a new
 * SimpleDateFormat on each call so no formatter instance is shared.
 */
package com.cyvazo.sdk.smartlook.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object DateFormatter {
    fun formatTimestamp(timestampInMs: Long): String {
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(timestampInMs))
    }
}
