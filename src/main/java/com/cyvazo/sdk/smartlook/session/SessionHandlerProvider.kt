/*
 * A function object that looks up ServiceLocator's session handler on every invocation, so callers
 * always get the current one.
 */
package com.cyvazo.sdk.smartlook.session

import com.cyvazo.sdk.smartlook.analytics.SessionHandler
import com.cyvazo.sdk.smartlook.locator.ServiceLocator

internal object SessionHandlerProvider : () -> SessionHandler {
    override fun invoke() = ServiceLocator.sessionHandler
}
