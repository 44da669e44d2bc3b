/*
 * A function object that looks up ServiceLocator's cache handler again on every invoke.
 */
package com.cyvazo.sdk.smartlook.session

import com.cyvazo.sdk.smartlook.analytics.CacheHandler
import com.cyvazo.sdk.smartlook.locator.ServiceLocator

internal object CacheHandlerProvider : () -> CacheHandler {
    override fun invoke() = ServiceLocator.cacheHandler
}
