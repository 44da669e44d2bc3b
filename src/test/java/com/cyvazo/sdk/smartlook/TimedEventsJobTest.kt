/*
 * Starts the SDK on an activity and opens three timed events, with properties from a JSONObject,
 * from nothing and from a Bundle. The events are then ended or annotated by id, and the SDK is
 * paused. The uploaded record must hold each event once, with its duration, value and merged
 * properties.
 */
package com.cyvazo.sdk.smartlook

import android.os.Bundle
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TimedEventsJobTest {
    @Test
    fun timedEventsEndOrCancelByIdIntoRecord() {
        val server = TestSupport.startServer()
        // No event id is given before the SDK starts.
        assertNull(Smartlook.getEventId("early"))
        Smartlook.startWithActivity("key-7", false, TestSupport.openActivity(), null)
        val buy = Smartlook.getEventIdWithObject("buy", JSONObject().put("item", "shoes"))!!
        val form = Smartlook.getEventId("form")!!
        val cart = Smartlook.getEventIdWithBundle("cart", Bundle().apply { putString("items", "2") })!!
        // Waiting 500 ms here is what makes every duration at least 500 in the assertions below.
        TestSupport.idleFor(500)
        Smartlook.endEventWithObject(buy, JSONObject().put("price", "25"))
        // Ending buy a second time must add nothing, since the record holds exactly three events.
        Smartlook.endEvent(buy)
        // the id goes first, the reason second
        Smartlook.setEventProperty(form, "abandoned")
        // cart is never passed to endEvent, yet it appears with value back and with the props from
        // both bundles.
        Smartlook.logCustomEvent(cart, "back", Bundle().apply { putString("step", "3") })
        Smartlook.endEvent(form)
        TestSupport.idleUntil { ServiceLocator.sessionHandler.currentSession?.videoStart != null }
        Smartlook.pauseSdk()
        // No event id is given while the SDK is paused either.
        assertNull(Smartlook.getEventId("paused"))
        assertTrue(TestSupport.idleUntil { server.records.isNotEmpty() })

        val list = JSONObject(File(server.records[0], "record.json").readText()).getJSONArray("custom_events")
        val events = (0 until list.length()).map { list.getJSONObject(it) }.associateBy { it.getString("name") }
        assertEquals(setOf("buy", "form", "cart"), events.keys)
        assertEquals(3, list.length())
        events.values.forEach { assertTrue(it.getLong("duration") >= 500) }
        val buyProps = events["buy"]!!.getJSONObject("props")
        assertEquals("shoes" to "25", buyProps.getString("item") to buyProps.getString("price"))
        assertEquals("", events["buy"]!!.getString("value"))
        assertEquals("abandoned", events["form"]!!.getString("value"))
        assertEquals("back", events["cart"]!!.getString("value"))
        assertEquals("2" to "3", events["cart"]!!.getJSONObject("props").let { it.getString("items") to it.getString("step") })
    }
}
