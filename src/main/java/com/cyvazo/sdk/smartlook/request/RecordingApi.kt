/*
 * Sends the recording backend requests and routes their replies back to the caller. Each public
 * method turns its input into a request, either a JSON body or, for uploads, a multipart request
 * built from the given parts, and passes it to the shared HttpClient together with a small
 * ApiCallback adapter. Each adapter parses the raw HttpResult body into the matching response
 * model and forwards it with the HTTP status to the caller's ResponseCallback. Exceptions reported
 * by the client are forwarded unchanged to onError. Check, init, identify and update use fixed URL
 * suffixes, while uploadEvents and trackEvents take a full URL from the caller.
 */
package com.cyvazo.sdk.smartlook.request

import com.cyvazo.sdk.smartlook.analytics.events2.Event
import com.cyvazo.sdk.smartlook.api.client.HttpClient
import com.cyvazo.sdk.smartlook.http.model.HttpResult
import com.cyvazo.sdk.smartlook.http.model.Query
import com.cyvazo.sdk.smartlook.http.part.Part
import com.cyvazo.sdk.smartlook.http.request.BodyRequest
import com.cyvazo.sdk.smartlook.http.request.MultipartRequest
import com.cyvazo.sdk.smartlook.api.model.CheckRequest
import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.api.model.GeneralResponse
import com.cyvazo.sdk.smartlook.api.model.IdentifyRequest
import com.cyvazo.sdk.smartlook.api.model.InitRequest
import com.cyvazo.sdk.smartlook.api.model.InitResponse
import com.cyvazo.sdk.smartlook.api.model.UpdateRequest
import com.cyvazo.sdk.smartlook.c.JsonConversionHandler
import com.cyvazo.sdk.smartlook.locator.NetworkLocator

internal class RecordingApi {

    /**
     * Both helpers are taken from NetworkLocator on first use and then shared by every request this
     * instance sends.
     */
    private val httpClient: HttpClient by lazy { NetworkLocator.httpClient }
    private val jsonConversionHandler: JsonConversionHandler by lazy { NetworkLocator.jsonConversionHandler }

    /**
     * Posts the serialized CheckRequest to the "rec/check/mobile/" suffix; the result arrives
     * later through CheckRecordingCallback rather than as a return value.
     */
    fun checkRecording(request: CheckRequest, callback: ResponseCallback<CheckResponse>) {
        val json = jsonConversionHandler.toJson(request)
        val bodyRequest = BodyRequest.createWithUrlSuffix(
            "rec/check/mobile/",
            json
        )
        httpClient.send(bodyRequest, CheckRecordingCallback(callback))
    }

    /**
     * Parses the body into a CheckResponse and passes it on whatever the status code, so deciding
     * whether the call succeeded is left to the receiver, for example ResponseHandler.
     */
    class CheckRecordingCallback(
        private val callback: ResponseCallback<CheckResponse>
    ) : HttpClient.ApiCallback {

        override fun onResponse(result: HttpResult) {
            val checkResponse = CheckResponse.fromJson(result.body)
            callback.onResponse(result.responseCode, checkResponse)
        }

        override fun onError(e: Exception) {
            callback.onError(e)
        }
    }

    /**
     * Follows the same flow as checkRecording, but also attaches the given queries to the request.
     */
    fun initRecording(
        request: InitRequest,
        queries: List<Query>,
        callback: ResponseCallback<InitResponse>
    ) {
        val json = jsonConversionHandler.toJson(request)
        val bodyRequest = BodyRequest.createWithUrlSuffix(
            "rec/init/mobile/",
            json,
            queries = queries
        )
        httpClient.send(bodyRequest, InitRecordingCallback(callback))
    }

    class InitRecordingCallback(
        private val callback: ResponseCallback<InitResponse>
    ) : HttpClient.ApiCallback {

        override fun onResponse(result: HttpResult) {
            val initResponse = InitResponse.fromJson(result.body)
            callback.onResponse(result.responseCode, initResponse)
        }

        override fun onError(e: Exception) {
            callback.onError(e)
        }
    }

    /**
     * Serializes the IdentifyRequest and posts it to the "rec/identify/" suffix; the reply is
     * parsed as a GeneralResponse.
     */
    fun identify(request: IdentifyRequest, callback: ResponseCallback<GeneralResponse>) {
        val json = jsonConversionHandler.toJson(request)
        val bodyRequest = BodyRequest.createWithUrlSuffix(
            "rec/identify/",
            json
        )
        httpClient.send(bodyRequest, IdentifyCallback(callback))
    }

    class IdentifyCallback(
        private val callback: ResponseCallback<GeneralResponse>
    ) : HttpClient.ApiCallback {
        override fun onResponse(result: HttpResult) {
            val jsonResponse = GeneralResponse.fromJson(result.body)
            callback.onResponse(result.responseCode, jsonResponse)
        }

        override fun onError(e: Exception) {
            callback.onError(e)
        }
    }

    /**
     * Works like identify but posts to "rec/update/"; the reply is again a GeneralResponse, so
     * both share the same parsing shape.
     */
    fun updateRecording(request: UpdateRequest, callback: ResponseCallback<GeneralResponse>) {
        val json = jsonConversionHandler.toJson(request)
        val bodyRequest = BodyRequest.createWithUrlSuffix(
            "rec/update/",
            json
        )
        httpClient.send(bodyRequest, UpdateCallback(callback))
    }

    class UpdateCallback(private val callback: ResponseCallback<GeneralResponse>) : HttpClient.ApiCallback {
        override fun onResponse(result: HttpResult) {
            val jsonResponse = GeneralResponse.fromJson(result.body)
            callback.onResponse(result.responseCode, jsonResponse)
        }

        override fun onError(e: Exception) {
            callback.onError(e)
        }
    }

    /**
     * Sends the parts unchanged as one multipart request to the caller's complete URL. No response
     * model is parsed, so the receiver learns only the status code.
     */
    fun uploadEvents(
        url: String,
        parts: List<Part>,
        queries: List<Query>,
        callback: ResponseCallback<Void>
    ) {
        val multipartRequest = MultipartRequest.createWithoutUrlSuffix(
            url,
            parts,
            queries
        )
        httpClient.send(multipartRequest, VoidCallback(callback))
    }

    /**
     * Serializes the whole event list into a single JSON body and posts it with the queries to the
     * caller's complete URL.
     */
    fun trackEvents(
        url: String,
        events: List<Event>,
        queries: List<Query>,
        callback: ResponseCallback<GeneralResponse>
    ) {
        val json = jsonConversionHandler.toJson(events)
        val bodyRequest = BodyRequest.createWithoutUrlSuffix(
            url,
            json,
            queries = queries
        )
        httpClient.send(bodyRequest, EventsCallback(callback))
    }

    class EventsCallback(
        private val callback: ResponseCallback<GeneralResponse>
    ) : HttpClient.ApiCallback {

        override fun onResponse(result: HttpResult) {
            val jsonResponse = GeneralResponse.fromJson(result.body)
            callback.onResponse(result.responseCode, jsonResponse)
        }

        override fun onError(e: Exception) {
            callback.onError(e)
        }
    }

    /**
     * Never reads the response body and always passes null, so receivers can act only on the
     * status code.
     */
    class VoidCallback(
        private val callback: ResponseCallback<Void>
    ) : HttpClient.ApiCallback {
        override fun onResponse(result: HttpResult) {
            callback.onResponse(result.responseCode, null)
        }

        override fun onError(e: Exception) {
            callback.onError(e)
        }
    }

    /**
     * Receives either a status code with a possibly null parsed body, or an exception, and
     * implementations must handle both cases.
     */
    interface ResponseCallback<T> {
        fun onResponse(
            code: Int,
            responseBody: T?
        )

        fun onError(e: Exception)
    }
}
