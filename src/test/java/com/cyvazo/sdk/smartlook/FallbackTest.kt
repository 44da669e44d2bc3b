/*
 * Covers the fallback sids a session gets when server calls fail. FallbackTest starts with nothing
 * listening. The session has no sid 3.9 s after the failure is logged and gets "0" after another
 * 0.1 s. InitFallbackTest starts against a live server, stops it, clears the sid and requests init
 * with a given sid, which the session adopts 4 s later. Both advance the main looper by hand, so
 * the delays are looper time.
 */
package com.cyvazo.sdk.smartlook

import android.os.Looper
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FallbackTest {
    @Test
    fun failedCheckGivesSidZeroAfterFourSeconds() {
        // Starting and stopping the server leaves its URL configured but refusing connections.
        TestSupport.startServer().stop() // nothing listens at the configured URL
        // Level 0 stays allowed so the failure message is printed and can be waited for.
        Smartlook.setAllowedColors(mutableListOf(-1, 0))
        Smartlook.startWithKey("key-1", false, null)
        assertTrue(TestSupport.idleUntil { ShadowLog.getLogs().any { it.msg.startsWith("Check rest call failed") } })

        val session = ServiceLocator.sessionHandler.currentSession!!
        // 3900 ms of looper time is just short of the 4 s fallback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900))
        assertNull(session.sessionId)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("0", session.sessionId)
    }
}

@RunWith(RobolectricTestRunner::class)
class InitFallbackTest {
    @Test
    fun failedInitFallsBackToTheSidItWasGiven() {
        val server = TestSupport.startServer()
        Smartlook.setAllowedColors(mutableListOf(-1, 0))
        Smartlook.startWithKey("key-1", false, null)
        assertTrue(TestSupport.idleUntil { ServiceLocator.sessionHandler.currentSession?.sessionId != null })
        server.stop()
        // A session with its check response whose init has not succeeded yet.
        val session = ServiceLocator.sessionHandler.currentSession!!
        // Clearing the sid makes the session look as if init never succeeded.
        session.sessionId = null
        ServiceLocator.recorderApiHandler.requestInitWithSid(false, "sid-7")
        assertTrue(TestSupport.idleUntil { ShadowLog.getLogs().any { it.msg.contains("rest call failed") } })
        // 4000 ms after the failure the fallback sid is applied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000))
        assertEquals("sid-7", session.sessionId)
    }
}
