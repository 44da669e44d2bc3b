/*
 * Checks ResponseHandler's success rule through a listener that appends true on onSuccess and
 * false on onFailure. Only status 200 with a non-null body whose ok flag is set succeeds. Status
 * 204, a missing body, ok false and a thrown error each fail, once per call.
 */
package com.cyvazo.sdk.smartlook

import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.api.model.GeneralResponse
import com.cyvazo.sdk.smartlook.request.ResponseHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResponseRulesTest {
    private val results = ArrayList<Boolean>()

    private fun <T> listener() = object : ResponseHandler.ResultListener<T> {
        override fun onSuccess(result: T) { results.add(true) }
        override fun onFailure() { results.add(false) }
    }

    /**
     * A body with null fields, only its ok flag set.
     */
    private fun body(ok: Boolean) = GeneralResponse(null, null).also { it.ok = ok }

    @Test
    fun successNeeds200AndABodyWithOk() {
        val handler = ResponseHandler(listener<GeneralResponse>())
        handler.onResponse(200, body(true))
        handler.onResponse(204, body(true))
        handler.onResponse(200, null)
        handler.onResponse(200, body(false))
        handler.onError(Exception())
        // One result per call, in call order.
        assertEquals(listOf(true, false, false, false, false), results)
    }
}
