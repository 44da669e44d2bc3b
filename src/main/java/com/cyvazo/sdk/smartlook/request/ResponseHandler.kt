/*
 * Reduces a RecordingApi reply to a plain success or failure for a ResultListener.
 */
package com.cyvazo.sdk.smartlook.request

import com.cyvazo.sdk.smartlook.api.model.ApiResponse

internal class ResponseHandler<T : ApiResponse>(private val callback: ResultListener<T>) :
    RecordingApi.ResponseCallback<T> {

    interface ResultListener<T> {
        fun onSuccess(result: T)
        fun onFailure()
    }

    override fun onResponse(code: Int, body: T?) {
        // All three checks must pass for success; for example, a 200 whose body has ok set to
        // false still fails.
        if (code == 200 && body != null && body.ok) {
            callback.onSuccess(body)
        } else {
            callback.onFailure()
        }
    }

    override fun onError(e: Exception) {
        callback.onFailure()
    }
}
