/*
 * Records an intercepted network request as a RequestEvent holding its start and end times, an
 * "ok" or "error" status and the response headers. Both report methods go through track, which
 * passes the same event to the session handler and then to the event tracker, each fetched lazily
 * from ServiceLocator.
 */
package com.cyvazo.sdk.smartlook.interceptors.a

import com.cyvazo.sdk.smartlook.analytics.SessionHandler
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker
import com.cyvazo.sdk.smartlook.interceptors.model.RequestEvent
import com.cyvazo.sdk.smartlook.interceptors.response.ResponseHeaders
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.util.Logger

class RequestTracker {

    companion object {
        private val TAG = RequestTracker::class.java.simpleName
    }

    /**
     * Both collaborators are taken from ServiceLocator on first use, not when the tracker is built.
     */
    private val sessionHandlerDelegate = lazy { ServiceLocator.sessionHandler }
    internal val sessionHandler: SessionHandler by sessionHandlerDelegate

    private val trackerDelegate = lazy { ServiceLocator.tracker }
    val tracker: EventTracker by trackerDelegate

    fun reportOk(startTime: Long, endTime: Long, headers: ResponseHeaders) {
        track(startTime, endTime, "ok", headers)
    }

    fun reportError(startTime: Long, endTime: Long, headers: ResponseHeaders) {
        track(startTime, endTime, "error", headers)
    }

    private fun track(startTime: Long, endTime: Long, status: String, headers: ResponseHeaders) {
        val requestEvent = RequestEvent(startTime, endTime, status, headers)
        sessionHandler.trackInterceptorEvent(requestEvent)
        // Only the tracker call is guarded: a failure there is logged and swallowed after the
        // session handler already has the event, while session handler exceptions reach the
        // caller.
        try {
            tracker.trackInterceptorEvent(requestEvent)
        } catch (e: Exception) {
            Logger.e(-1, TAG, e)
        }
    }
}
