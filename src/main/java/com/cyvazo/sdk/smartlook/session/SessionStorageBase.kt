/*
 * Gives session controllers one way to read check and init responses from either the cacheHandler
 * or the sessionHandler, chosen by fromCache. Both handlers are created lazily through their
 * providers on first access. The ByName variants read a named memory-cached session instead of the
 * current one in live mode, while in cache mode they ignore the name and read the cache.
 */
package com.cyvazo.sdk.smartlook.session

import com.cyvazo.sdk.smartlook.analytics.CacheHandler
import com.cyvazo.sdk.smartlook.analytics.SessionHandler
import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.api.model.InitResponse

internal abstract class SessionStorageBase {

    /**
     * Lazy delegation means neither handler is built until a subclass first reads it.
     */
    protected val sessionHandler: SessionHandler by lazy(SessionHandlerProvider)
    protected val cacheHandler: CacheHandler by lazy(CacheHandlerProvider)

    fun getSessionData(fromCache: Boolean): CheckResponse? = when (fromCache) {
        true -> cacheHandler.getCheckResponse()
        else -> sessionHandler.getCheckResponse()
    }

    fun getSessionDataByName(fromCache: Boolean, name: String): CheckResponse? = when (fromCache) {
        true -> cacheHandler.getCheckResponse()
        else -> sessionHandler.getMemoryCachedSession(name).checkResponse
    }

    fun getSessionInfo(fromCache: Boolean, key: String): InitResponse? = when (fromCache) {
        true -> cacheHandler.getInitResponse(key)
        else -> sessionHandler.getInitResponse(key)
    }

    fun getSessionInfoByName(fromCache: Boolean, key: String, name: String): InitResponse? = when (fromCache) {
        true -> cacheHandler.getInitResponse(key)
        else -> sessionHandler.getMemoryCachedSession(name).getInitResponse(key)
    }
}
