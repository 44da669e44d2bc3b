package com.cyvazo.sdk.smartlook

import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartJobTest {
    @Test
    fun startSendsCheckThenInitAndStoresTheAnswers() {
        val server = TestSupport.startServer().apply { framerate = 3; consentForms = false }
        // First run: no version stored yet, so the caller's default comes back.
        assertEquals("none", SdkPreferences.getLastKnownSdkVersion("none"))
        Smartlook.startWithKey("key-1", false, null)
        assertTrue(TestSupport.idleUntil { ServiceLocator.sessionHandler.currentSession?.sessionId != null })

        assertEquals("/rec/check/mobile/", server.received[0].first)
        // The init request carries a query string, and received keeps "path?query", so only the
        // start of the path is compared.
        assertTrue(server.received[1].first.startsWith("/rec/init/mobile/"))
        assertEquals("key-1", server.checks[0].getString("key"))
        val vid = SdkPreferences.sdkSettingVid!!
        assertEquals(vid, server.inits[0].getString("vid"))
        val sid = ServiceLocator.sessionHandler.currentSession!!.sessionId!!
        assertEquals(sid, SdkPreferences.sdkInitResponse!!.sid)
        assertEquals("${server.baseUrl}play/$vid/$sid", SdkPreferences.sdkInitResponse!!.playUrl)
        assertEquals(3, SdkPreferences.sdkOptions!!.mobileFramerate)
        assertEquals(false, SdkPreferences.consent!!.forms)
        assertEquals(server.baseUrl, SdkPreferences.recordingSettings!!.writerHost)
    }
}
