/*
 * start creates at most one daemon thread per instance, and later calls return at once. Each round
 * uses a new flag, so a late tick from an earlier round cannot mark the current round as done.
 */
package com.cyvazo.sdk.smartlook.analytics.error

import android.os.Handler
import android.os.Looper
import com.cyvazo.sdk.smartlook.TimingConfig
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A watchdog thread posts a tick to the main looper; a tick not run within
 * TimingConfig.shortTimeoutMillis is tracked as one "anr" event per hang.
 */
internal class ANRTrackingHandler {

    private var watchdog: Thread? = null

    fun start() {
        if (watchdog != null) return

        val mainHandler = Handler(Looper.getMainLooper())
        watchdog = Thread {
            while (true) {
                val tick = AtomicBoolean(false)
                mainHandler.post { tick.set(true) }
                Thread.sleep(TimingConfig.shortTimeoutMillis)
                // With a 5000 ms timeout, a main thread blocked for 12 s is reported once, after
                // about 5 s; the inner loop then waits in 5 s steps until the tick runs, and a new
                // round begins.
                if (!tick.get()) {
                    // Read from this thread at detection time, so the trace shows where the main
                    // thread was at that moment.
                    val stack = Looper.getMainLooper().thread.stackTrace.joinToString("\n")
                    ServiceLocator.tracker.trackEvent(
                        "anr",
                        JSONObject().put("timeout", TimingConfig.shortTimeoutMillis).put("stacktrace", stack)
                    )
                    while (!tick.get()) Thread.sleep(TimingConfig.shortTimeoutMillis)
                }
            }
        }.apply {
            isDaemon = true
            start()
        }
    }
}
