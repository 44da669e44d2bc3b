/*
 * Checks that intercepted network requests are written both into the record's requests list and as
 * request events. Headers is a fixed ResponseHeaders. Its status follows the given code, and it
 * has one request and one response section, each with one header kept and one dropped. A report
 * made before start appears in neither output. Later reports carry a duration of end minus start
 * and a record time relative to the session start.
 */
package com.cyvazo.sdk.smartlook

import com.cyvazo.sdk.smartlook.interceptors.response.ResponseHeaders
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RequestJobTest {
    /** Section 0: request headers, 1: response headers; only the content ones are kept. */
    class Headers(private val code: Int) : ResponseHeaders() {
        /**
         * Section 0 holds Content-Type and Authorization, section 1 Set-Cookie and content-length;
         * only Content-Type and content-length survive.
         */
        private val h = listOf(listOf("Content-Type" to "json", "Authorization" to "t"), listOf("Set-Cookie" to "c", "content-length" to "42"))
        override fun getStatusLine() = "HTTP/1.1 $code"
        override fun getReasonPhrase() = ""
        override fun getStatusCode() = code
        override fun getProtocol() = "http/1.1"
        /**
         * Codes below 400 count as successful.
         */
        override fun isSuccessful() = code < 400
        override fun getHeaderCount(section: Int) = h[section].size
        override fun getHeaderName(section: Int, position: Int) = h[section][position].first
        override fun getHeaderValue(section: Int, position: Int) = h[section][position].second
        override fun getBody() = ""
    }

    @Test
    fun requestsIntoRecordAndEvents() {
        val server = TestSupport.startServer()
        val requests = ServiceLocator.interceptHandler
        // Reported before start: both lists below hold only the two later requests.
        requests.reportOk(1, 2, Headers(200))
        Smartlook.startWithActivity("key-11", false, TestSupport.openActivity(), null)
        // reported once the server sid is known, so the tracker's timed flush uploads them
        assertTrue(TestSupport.idleUntil { ServiceLocator.sessionHandler.isSessionInitialized() })
        val t = System.currentTimeMillis()
        // Duration is end minus start: 120 ms here, 30 ms for the error.
        requests.reportOk(t, t + 120, Headers(200))
        requests.reportError(t, t + 30, Headers(503))
        // the tracker uploads its events on its 20 s timer
        assertTrue(TestSupport.idleUntil(45000) { server.events.keys.count { it.endsWith("-request") } == 2 })
        // Request events keyed by their value, ok or error.
        val events = server.events.values.filter { it.getString("type") == "request" }.associateBy { it.getString("value") }
        assertEquals(120L to 30L, events["ok"]!!.getLong("duration") to events["error"]!!.getLong("duration"))
        assertEquals("Request", events["ok"]!!.getString("name"))
        // Read before pausing, for the relative time check.
        val start = ServiceLocator.sessionHandler.getSessionStartTime()
        Smartlook.pauseSdk()
        assertTrue(TestSupport.idleUntil { server.records.isNotEmpty() })

        val list = JSONObject(File(server.records[0], "record.json").readText()).getJSONArray("requests")
        assertEquals(2, list.length())
        val ok = list.getJSONObject(0)
        // time is t minus the session start, not a wall-clock value.
        assertEquals(listOf("ok", 200, "http/1.1", 120L, t - start), listOf(ok["status"], ok["statusCode"], ok["protocol"], ok.getLong("duration"), ok.getLong("time")))
        // Authorization and Set-Cookie are dropped, and header names keep their case.
        assertEquals("""[{"name":"Content-Type","value":"json"}]""", ok.getJSONArray("requestHeaders").toString())
        assertEquals("""[{"name":"content-length","value":"42"}]""", ok.getJSONArray("responseHeaders").toString())
        // The error request keeps its 503 code.
        assertEquals("error" to 503, list.getJSONObject(1).let { it["status"] to it["statusCode"] })
    }
}
