/*
 * Checks that an install referrer received before start is sent once the session has a sid. The
 * receiver's referrer ends up in an update that the test server files under vid/sid. The force
 * flag clears when that update is accepted.
 */
package com.cyvazo.sdk.smartlook

import android.content.Intent
import com.cyvazo.sdk.smartlook.analytics.receiver.ReferrerReceiver
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReferrerJobTest {
    @Test
    fun referrerIsSentInAnUpdateOnceTheSessionHasASid() {
        val server = TestSupport.startServer()
        // The receiver is called directly with an install-referrer intent carrying
        // utm_source=test.
        ReferrerReceiver().onReceive(RuntimeEnvironment.getApplication(),
            Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"))
        Smartlook.startWithKey("key-1", false, null)
        // the force flag is cleared by the accepted update
        assertTrue(TestSupport.idleUntil { !SdkPreferences.isReferrerUpdateForce })
        val sid = ServiceLocator.sessionHandler.currentSession!!.sessionId
        // The server keys updates by vid and sid.
        val update = server.updated["${SdkPreferences.sdkSettingVid}/$sid"]!!
        assertEquals("utm_source=test", update.getString("referer"))
        // A referrer from this receiver is reported with the source UNKNOWN_SOURCE.
        assertEquals("UNKNOWN_SOURCE", update.getString("referer_source"))
    }
}
