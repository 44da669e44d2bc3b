/*
 * Exercises, in one run, refused calls before start, chaining of the SDK's uncaught-exception
 * handler to the app's own, and crash and ANR events reaching the test server. The app's handler
 * is installed first, so the handler in place after start passes exceptions on to it. The main
 * looper is left idle long enough for the watchdog to report an ANR. Two exceptions then go
 * through the handler, one before and one after setUploadEnabled. Only the second may produce a
 * crash event.
 */
package com.cyvazo.sdk.smartlook

import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** Log levels, crash reports on and off, and crash and ANR tracking in one run. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CrashJobTest {
    @Test
    fun logLevelsCrashesAndAnr() {
        val server = TestSupport.startServer()
        val handed = ArrayList<String?>()
        // the app's own handler only notes the exception, as a real app's does
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed += e.message }
        // before start: ignored, and a level-0 message is printed by default
        Smartlook.setUploadEnabled(true)
        // Only the single refusal message appears under the SDK's tag.
        assertEquals(1, ShadowLog.getLogsForTag("Smartlook").size)
        // With only level -1 allowed, level-0 messages stop printing, so the refused early
        // logEvent leaves the count at 1.
        Smartlook.setAllowedColors(mutableListOf(-1))
        Smartlook.logEvent("early")
        assertEquals(1, ShadowLog.getLogsForTag("Smartlook").size)

        Smartlook.startWithActivity("key-12", false, TestSupport.openActivity(), null)
        // Recording is live only once the session has both a server sid and a video start.
        assertTrue(TestSupport.idleUntil {
            ServiceLocator.sessionHandler.currentSession?.run { sessionId != null && videoStart != null } == true
        })
        Smartlook.logEvent("late")
        // After start the event is accepted and logged by EventTracker with its name in brackets.
        assertTrue(ShadowLog.getLogsForTag("EventTracker").any { "[late]" in it.msg })
        // the main looper is not run: the watchdog sees its tick undone within 2 periods
        Thread.sleep(2 * TimingConfig.shortTimeoutMillis + 1500)

        // After start the default handler is the SDK's, installed over the app's.
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("off"))
        Smartlook.setUploadEnabled(true)
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // Both exceptions reach the app's handler in order, whether or not they were reported.
        assertEquals(listOf("off", "boom"), handed)
        // both reach the stand-in's events on their own, while recording goes on
        assertTrue(TestSupport.idleUntil { server.events.values.count { it.getString("name") in setOf("crash", "anr") } == 2 })
        assertTrue(Smartlook.isRecording())
        val crashes = server.events.values.filter { it.getString("name") == "crash" }
        // Only "boom", thrown after setUploadEnabled, gives a crash event.
        assertEquals(1, crashes.size)
        assertTrue("boom" in crashes[0].getJSONObject("props").getString("exception"))
    }
}
