package com.cyvazo.sdk.smartlook

import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File

/** J9 (log levels, crash reports on/off) and J12 (crash and ANR tracking) in one run. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CrashJobTest {
    @Test
    fun logLevelsCrashesAndAnr() {
        val server = TestSupport.startServer()
        val handed = ArrayList<String?>()
        // the app's own handler; like a dying app it pauses the SDK, so only events tracked before it are kept
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed += e.message; if (handed.size == 2) Smartlook.pauseSdk() }
        // before start: ignored, and a level-0 message is printed by default
        Smartlook.setUploadEnabled(true)
        assertEquals(1, ShadowLog.getLogsForTag("Smartlook").size)
        Smartlook.setAllowedColors(mutableListOf(-1))
        Smartlook.logEvent("early")
        assertEquals(1, ShadowLog.getLogsForTag("Smartlook").size)

        Smartlook.startWithActivity("key-12", false, TestSupport.openActivity(), null)
        assertTrue(TestSupport.idleUntil {
            ServiceLocator.sessionHandler.currentSession?.run { sessionId != null && videoStart != null } == true
        })
        Smartlook.logEvent("late")
        assertTrue(ShadowLog.getLogsForTag("EventTracker").any { "[late]" in it.msg })
        // the main looper is not run: the watchdog sees its tick undone within 2 periods
        Thread.sleep(2 * TimingConfig.shortTimeoutMillis + 1500)

        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("off"))
        Smartlook.setUploadEnabled(true)
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertEquals(listOf("off", "boom"), handed)
        assertTrue(TestSupport.idleUntil { server.records.isNotEmpty() })

        val list = JSONObject(File(server.records[0], "record.json").readText()).getJSONArray("custom_events")
        val events = (0 until list.length()).map { list.getJSONObject(it) }
        val crashes = events.filter { it.getString("name") == "crash" }
        assertEquals(1, crashes.size)
        assertTrue("boom" in crashes[0].getJSONObject("props").getString("exception"))
        assertEquals(1, events.count { it.getString("name") == "anr" })
    }
}
