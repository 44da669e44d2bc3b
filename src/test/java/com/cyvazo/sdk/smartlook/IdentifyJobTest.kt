/*
 * Checks that trackEvent with a user id, once the session has a sid, sends an identify call keyed
 * by the stored vid and marks identify as done in the preferences; the test server keeps identify
 * bodies per vid.
 */
package com.cyvazo.sdk.smartlook

import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentifyJobTest {
    @Test
    fun trackEventIdentifiesTheUser() {
        val server = TestSupport.startServer()
        Smartlook.startWithKey("key-1", false, null)
        assertTrue(TestSupport.idleUntil { ServiceLocator.sessionHandler.currentSession?.sessionId != null })
        Smartlook.trackEvent("user-1")
        val vid = SdkPreferences.sdkSettingVid!!
        // The done flag is awaited before the server's map is read.
        assertTrue(TestSupport.idleUntil { SdkPreferences.isIdentifyAlreadyDone })
        assertEquals("user-1", server.identified[vid]!!.getString("uid"))
    }
}
