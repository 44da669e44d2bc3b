/*
 * Describes one intercepted HTTP exchange: start time, duration, status, status code, protocol,
 * and request and response headers. Headers are serialized to JSON as arrays of name/value
 * objects. The public constructor derives the duration and the headers from a ResponseHeaders.
 * fromJson uses the private constructor to restore the stored values as they were saved.
 */
package com.cyvazo.sdk.smartlook.interceptors.model

import com.cyvazo.sdk.smartlook.c.JsonConverter
import com.cyvazo.sdk.smartlook.c.JsonSerializable
import com.cyvazo.sdk.smartlook.interceptors.header.Header
import com.cyvazo.sdk.smartlook.interceptors.response.ResponseHeaders
import com.cyvazo.sdk.smartlook.util.toJsonObjectList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Header section 0 holds the request's content headers, section 1 the response's.
 */
class RequestEvent private constructor(
    var time: Long,
    val duration: Long,
    val status: String,
    val statusCode: Int,
    val protocol: String,
    val requestHeaders: List<Header>,
    val responseHeaders: List<Header>
) : JsonSerializable {

    /**
     * Duration is endTime minus startTime; for example, 1500 and 1720 give 220.
     */
    constructor(startTime: Long, endTime: Long, status: String, headers: ResponseHeaders) : this(
        startTime,
        endTime - startTime,
        status,
        headers.getStatusCode(),
        headers.getProtocol(),
        headers.filterHeaders(0),
        headers.filterHeaders(1)
    )

    override fun toJson() = JSONObject().apply {
        put("time", time)
        put("duration", duration)
        put("status", status)
        put("statusCode", statusCode)
        put("protocol", protocol)
        // Each header becomes an object with name and value, kept in list order, which fromJson
        // reads back into a Header.
        put("requestHeaders", JSONArray(requestHeaders.map { JSONObject().put("name", it.name).put("value", it.value) }))
        put("responseHeaders", JSONArray(responseHeaders.map { JSONObject().put("name", it.name).put("value", it.value) }))
    }

    companion object : JsonConverter<RequestEvent> {

        override fun fromJson(json: JSONObject) = RequestEvent(
            json.getLong("time"),
            json.getLong("duration"),
            json.getString("status"),
            json.getInt("statusCode"),
            json.getString("protocol"),
            json.getJSONArray("requestHeaders").toJsonObjectList().map { Header(it.getString("name"), it.getString("value")) },
            json.getJSONArray("responseHeaders").toJsonObjectList().map { Header(it.getString("name"), it.getString("value")) }
        )
    }
}
