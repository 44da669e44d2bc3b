/*
 * Holds process-wide networking objects. The HTTP client, the recording API and the JSON converter
 * are each created on first access and then shared. config is a plain mutable field that starts as
 * ApiConfig(2).
 */
package com.cyvazo.sdk.smartlook.locator

import com.cyvazo.sdk.smartlook.c.JsonConversionHandler
import com.cyvazo.sdk.smartlook.request.ApiConfig
import com.cyvazo.sdk.smartlook.request.RecordingApi
import com.cyvazo.sdk.smartlook.api.client.HttpClient

internal object NetworkLocator {
    val httpClient: HttpClient
        @JvmStatic
        get() = _httpClient

    val restHandler: RecordingApi
        get() = _restHandler

    val jsonConversionHandler: JsonConversionHandler
        get() = _jsonConversionHandler

    @JvmField
    var config: ApiConfig = ApiConfig(2)

    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still build only one
     * client.
     */
    private val _httpClient: HttpClient by lazy {
        HttpClient()
    }

    private val _restHandler: RecordingApi by lazy {
        RecordingApi()
    }

    private val _jsonConversionHandler: JsonConversionHandler by lazy {
        JsonConversionHandler()
    }
}
