/*
 * Checks which session and global properties end up on custom events in the uploaded record.
 * Properties are set through the various setters before and after start, and setUserIdentifier and
 * flushEvents are called before the record closes. The record's custom_events are then mapped from
 * event name to props. e1 carries every property. e2, after setUserIdentifier with "plan" and
 * "tier", lacks those two. e3, logged after flushEvents, carries none.
 */
package com.cyvazo.sdk.smartlook

import android.os.Bundle
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.util.SdkPreferences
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
class PropertiesJobTest {
    @Test
    fun sessionAndGlobalPropertiesOnLaterEvents() {
        val server = TestSupport.startServer()
        // Set before start, "early" appears on none of the events below.
        Smartlook.setSessionProperty("early", "1", true)
        Smartlook.startWithActivity("key-8", false, TestSupport.openActivity(), null)
        Smartlook.setSessionProperty("plan", "pro", true)
        Smartlook.setSessionJson("""{"tier":"gold"}""", false)
        Smartlook.setSessionBundle(Bundle().apply { putString("lang", "cs") }, true)
        // e2 keeps this country, while e1's own "de" overrides it.
        Smartlook.setSessionData(JSONObject().put("country", "cz"), false)
        // A "session" custom property lands among the global immutable props, a "global" one among
        // the global props.
        Smartlook.setCustomProperty("session", "screen", "home")
        Smartlook.setCustomProperty("global", "build", "7")
        // Overwrites plan, so e1 carries max.
        Smartlook.setSessionProperty("plan", "max", true)
        assertTrue("screen" in SdkPreferences.getAnalyticsGlobalImmutableProps()!!)
        assertTrue("build" in SdkPreferences.getAnalyticsGlobalProps()!!)
        Smartlook.logEventWithProperty("e1", "country", "de")
        Smartlook.setUserIdentifier("plan")
        Smartlook.setUserIdentifier("tier")
        Smartlook.logEvent("e2")
        Smartlook.flushEvents()
        Smartlook.logEvent("e3")
        // The pause comes only after videoStart is set.
        TestSupport.idleUntil { ServiceLocator.sessionHandler.currentSession?.videoStart != null }
        Smartlook.pauseSdk()
        assertTrue(TestSupport.idleUntil { server.records.isNotEmpty() })

        val list = JSONObject(File(server.records[0], "record.json").readText()).getJSONArray("custom_events")
        // Maps each event name to its props as strings, or null for an event without props.
        val props = (0 until list.length()).map { list.getJSONObject(it) }.associate { e ->
            e.getString("name") to e.optJSONObject("props")?.let { p -> p.keys().asSequence().associateWith { p.getString(it) } }
        }
        val rest = mapOf("lang" to "cs", "screen" to "home", "build" to "7")
        // the event's own value wins over the global one
        assertEquals(rest + mapOf("country" to "de", "plan" to "max", "tier" to "gold"), props["e1"])
        assertEquals(rest + ("country" to "cz"), props["e2"])
        // No properties at all on the event after flushEvents.
        assertTrue(props["e3"].isNullOrEmpty())
    }
}
