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
    fun customEventsArriveWithTheClosedRecord() {
        val server = TestSupport.startServer()
        Smartlook.startWithActivity("key-1", false, TestSupport.openActivity(), null)
        assertTrue(TestSupport.idleUntil { ServiceLocator.sessionHandler.currentSession?.sessionId != null })
        Smartlook.logEventWithProperty("buy", "item", "shoes")
        TestSupport.idleFor(1500)
        Smartlook.pauseSdk()
        assertTrue(TestSupport.idleUntil { server.records.isNotEmpty() })

        val events = JSONObject(File(server.records[0], "record.json").readText()).getJSONArray("custom_events")
        assertEquals(1, events.length())
        assertEquals("buy", events.getJSONObject(0).getString("name"))
        assertEquals("shoes", events.getJSONObject(0).getJSONObject("props").getString("item"))
    }
}
