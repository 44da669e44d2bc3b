/*
 * Checks that custom events are written into the closed record's record.json and also sent to the
 * server as separate events. pauseSdk closes the record and leads to its upload. startSdk resumes
 * for a second phase where four threads log events concurrently. A second pause lets everything
 * they logged be delivered, and the count must be exact.
 */
package com.cyvazo.sdk.smartlook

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
class EventsJobTest {
    @Test
    fun customEventsArriveWithTheClosedRecordAndAsEvents() {
        val server = TestSupport.startServer()
        Smartlook.startWithActivity("key-1", false, TestSupport.openActivity(), null)
        // Logging waits until the session has its server sid.
        assertTrue(TestSupport.idleUntil { ServiceLocator.sessionHandler.currentSession?.sessionId != null })
        Smartlook.logEventWithProperty("buy", "item", "shoes")
        Smartlook.pauseSdk()
        assertTrue(TestSupport.idleUntil { server.records.isNotEmpty() })
        // sent as an event too, not only with the record
        assertTrue(TestSupport.idleUntil { server.events.values.any { it.getString("name") == "buy" } })

        val events = JSONObject(File(server.records[0], "record.json").readText()).getJSONArray("custom_events")
        assertEquals(1, events.length())
        assertEquals("buy", events.getJSONObject(0).getString("name"))
        // Properties keep their string value under the given key.
        assertEquals("shoes", events.getJSONObject(0).getJSONObject("props").getString("item"))

        // Events logged from several app threads while buffers are flushed: none is lost.
        Smartlook.startSdk()
        // Names t0-0 to t3-1499 all start with "t": 4 threads × 1500 events = 6000.
        val threads = (0 until 4).map { t -> Thread { repeat(1500) { Smartlook.logEvent("t$t-$it") } } }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        Smartlook.pauseSdk()
        fun arrived() = server.events.values.count { it.getString("name").startsWith("t") }
        // The wait's result is ignored so that a shortfall fails on the exact count below, with
        // the numbers shown.
        TestSupport.idleUntil(20000) { arrived() == 6000 }
        assertEquals(6000, arrived())
    }
}
