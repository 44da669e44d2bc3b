/*
 * Captures the API key, visitor id, writer host and device details at construction, then
 * serializes them as the init request body.
 */
package com.cyvazo.sdk.smartlook.api.model

import com.cyvazo.sdk.smartlook.c.JsonSerializable
import com.cyvazo.sdk.smartlook.util.ScreenMetrics
import com.cyvazo.sdk.smartlook.util.SystemInfo
import org.json.JSONObject

internal data class InitRequest(private val apiKey: String,
                                private val vid: String,
                                private val writerHost: String?): JsonSerializable {

    /**
     * These values are read when the object is built, not in toJson, so a later screen or user
     * agent change is not reflected; toInt truncates, e.g. a width of 1080.7 becomes 1080.
     */
    private val source = "mobile"
    private val version = SystemInfo.sdkVersion
    private val userAgent: String? = SystemInfo.userAgent
    private val deviceWidth = ScreenMetrics.getScreenWidth().toInt()
    private val deviceHeight = ScreenMetrics.getScreenHeight().toInt()

    /**
     * A null writerHost or userAgent makes put remove that key, so it is absent rather than sent
     * as null.
     */
    override fun toJson() = JSONObject().apply {
        put("key", apiKey)
        put("vid", vid)
        put("writerHost", writerHost)
        put("source", source)
        put("version", version)
        put("userAgent", userAgent)
        put("deviceWidth", deviceWidth)
        put("deviceHeight", deviceHeight)
    }

}
