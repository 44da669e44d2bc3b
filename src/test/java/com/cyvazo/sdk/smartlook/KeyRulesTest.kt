/*
 * Checks key handling at start. An empty key is refused with a log message, and the config stays
 * ApiConfig(2). A key prefixed with beta_ starts the SDK, switches to ApiConfig(1) and stores the
 * key without the prefix. Configs are compared by base URL.
 */
package com.cyvazo.sdk.smartlook

import com.cyvazo.sdk.smartlook.locator.NetworkLocator
import com.cyvazo.sdk.smartlook.request.ApiConfig
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** No recording is started here, so no request leaves; the built-in URLs tell the configs apart. */
@RunWith(RobolectricTestRunner::class)
class KeyRulesTest {
    @Test
    fun emptyKeyIsRefusedAndLoggedBetaKeySwitchesConfig() {
        // With the property cleared, the configs' built-in URLs apply instead of one set for
        // tests.
        System.clearProperty("smartlook.api.url")
        Smartlook.startWithKey("", false, null)
        assertFalse(Smartlook.isStarted)
        assertTrue(ShadowLog.getLogs().any { it.msg == "Smartlook api key cannot be empty!" })
        assertEquals(ApiConfig(2).baseUrl, NetworkLocator.config.baseUrl)

        Smartlook.startSafelyAndReturn("beta_k1", false, null)
        assertTrue(Smartlook.isStarted)
        assertEquals(ApiConfig(1).baseUrl, NetworkLocator.config.baseUrl)
        // beta_k1 is stored as k1.
        assertEquals("k1", SdkPreferences.sdkSettingKey)
    }
}
