/*
 * start wraps the default handler once per instance and keeps whichever handler was set at that
 * time, so its behaviour still follows after the event is tracked. When crash tracking is enabled,
 * the event is tracked and flushed on the crashing thread before the exception is handed on. When
 * it is off, the exception goes straight to the previous handler.
 */
package com.cyvazo.sdk.smartlook.analytics.error

import android.util.Log
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import org.json.JSONObject

/**
 * Tracks an uncaught exception as a "crash" event, then hands it on to the handler that was
 * installed before.
 */
internal class CrashTrackingHandler {

    private var installed = false

    fun start() {
        if (installed) return
        installed = true

        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            if (SdkPreferences.isCrashlyticsEnabled()) {
                ServiceLocator.tracker.trackEvent(
                    "crash",
                    JSONObject().put("exception", e.toString()).put("stacktrace", Log.getStackTraceString(e))
                )
                ServiceLocator.tracker.flush(false, false, ServiceLocator.sessionHandler.getSessionName())
            }
            previousHandler?.uncaughtException(thread, e)
        }
    }
}
