/*
 * Gathers per-frame rendering timings from windows on API 24 and later, adding them into shared
 * counters and reporting averages through snapshot and collectStats. startTracking creates fresh
 * window maps only when the Unity check passes; trackNewWindows and stopWindowTracking then add or
 * remove listeners on further windows. Every window gets the same FrameListener object, so all
 * frames feed one set of totals and also refresh that window's start time. collectStats reads the
 * totals and then clears them, so each call covers the frames since the previous one.
 */
package com.cyvazo.sdk.smartlook.analytics.frames

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.FrameMetrics
import android.view.Window
import com.cyvazo.sdk.smartlook.TimingConfig
import com.cyvazo.sdk.smartlook.util.UnityPlatformCheck
import java.util.WeakHashMap

object FrameMetricsCollector {
    private var frameCount = 0
    private var jankCount = 0
    private var totalFrameTime = 0f
    private var layoutMeasureTotal = 0f
    private var drawTotal = 0f
    private var commandIssueTotal = 0f
    private var animationTotal = 0f
    /**
     * Weak keys let a destroyed window drop out of the map; null means tracking has not started or
     * was stopped.
     */
    private var listeners: WeakHashMap<Window, Window.OnFrameMetricsAvailableListener>? = null
    private var startTimes: WeakHashMap<Window, Long>? = null

    /**
     * Returns when tracking began for the window or when its latest frame report arrived; null for
     * a null or untracked window.
     */
    fun getStartTime(window: Window?): Long? {
        if (window == null) {
            return null
        }
        return startTimes?.get(window)
    }

    fun startTracking(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (UnityPlatformCheck.containsUnity(TimingConfig.crossPlatformNames)) {
                // Replaces any earlier maps, so entries from a previous start are dropped.
                listeners = WeakHashMap()
                startTimes = WeakHashMap()
                val listener = createListener()
                markStartTime(activity.window)
                try {
                    activity.window.addOnFrameMetricsAvailableListener(
                        listener,
                        Handler()
                    )
                    // Stored only after registration succeeded.
                    listeners?.set(activity.window, listener)
                } catch (e: Exception) {
                    // ignore it
                }
            }
        }
    }

    fun stopTracking(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (UnityPlatformCheck.containsUnity(TimingConfig.crossPlatformNames)) {
                val listener = listeners?.get(activity.window)
                if (listener != null) {
                    try {
                        activity.window.removeOnFrameMetricsAvailableListener(listener)
                    } catch (e: Exception) {
                        // ignore it
                    }
                }
                // Clearing both maps stops getStartTime from answering, and later trackNewWindows
                // calls still register listeners but record nothing.
                listeners = null
                startTimes = null
            }
        }
    }

    fun trackNewWindows(windows: List<Any>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Windows that already have a listener are skipped; with listeners null every window
            // passes the filter.
            val newWindows = windows.filterIsInstance<Window>()
                .filter { listeners?.get(it) == null }
            newWindows.forEach { startWindowTracking(it) }
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun startWindowTracking(window: Window) {
        val listener = createListener()
        markStartTime(window)
        try {
            // Unlike startTracking, callbacks are posted to the main looper whatever thread calls
            // this.
            window.addOnFrameMetricsAvailableListener(listener, Handler(Looper.getMainLooper()))
            listeners?.set(window, listener)
        } catch (e: Exception) {
            // ignore it
        }
    }

    fun stopWindowTracking(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Only a window found in the map is unregistered; remove hands back its listener.
            listeners?.remove(window)?.let { listener ->
                try {
                    window.removeOnFrameMetricsAvailableListener(listener)
                } catch (e: Exception) {
                    // ignore it
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun createListener(): Window.OnFrameMetricsAvailableListener {
        // Returns the shared singleton, so one listener serves every tracked window.
        return FrameListener
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun recordFrame(frameMetrics: FrameMetrics) {
        frameCount++

        var frameTime = getMetricMillis(frameMetrics, FrameMetrics.TOTAL_DURATION)
        // a frame over ~17 ms misses the 60 fps budget
        if (frameTime > 17) {
            jankCount++
        }
        totalFrameTime += frameTime
        layoutMeasureTotal += getMetricMillis(frameMetrics, FrameMetrics.LAYOUT_MEASURE_DURATION)
        drawTotal += getMetricMillis(frameMetrics, FrameMetrics.DRAW_DURATION)
        commandIssueTotal += getMetricMillis(frameMetrics, FrameMetrics.COMMAND_ISSUE_DURATION)
        animationTotal += getMetricMillis(frameMetrics, FrameMetrics.ANIMATION_DURATION)
    }

    @JvmStatic
    fun collectStats(): FrameStats {
        // Snapshot comes before reset so the returned stats still hold the totals being cleared.
        val stats = snapshot()
        reset()

        return stats
    }

    fun snapshot(): FrameStats {
        // Averages divide by frameCount: 120 frames with 6 janky and 2,400 ms total give 5.0% jank
        // and 20 ms per frame. With 0 frames the float divisions yield NaN.
        return FrameStats(
            frameCount,
            jankCount,
            jankCount.toFloat() / frameCount * 100,
            totalFrameTime / frameCount,
            layoutMeasureTotal / frameCount,
            drawTotal / frameCount,
            commandIssueTotal / frameCount,
            animationTotal / frameCount
        )
    }

    fun reset() {
        frameCount = 0
        jankCount = 0
        totalFrameTime = 0f
        layoutMeasureTotal = 0f
        drawTotal = 0f
        commandIssueTotal = 0f
        animationTotal = 0f
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun getMetricMillis(frameMetrics: FrameMetrics, metric: Int): Float {
        // getMetric reports nanoseconds; 16,500,000 ns becomes 16.5 ms, which stays under the 17
        // ms jank limit.
        return (frameMetrics.getMetric(metric) * 0.000001).toFloat()
    }

    private object FrameListener : Window.OnFrameMetricsAvailableListener {
        @TargetApi(Build.VERSION_CODES.N)
        override fun onFrameMetricsAvailable(
            window: Window,
            frameMetrics: FrameMetrics,
            dropCountSinceLastInvocation: Int
        ) {
            // Reads from a copy built with the FrameMetrics copy constructor.
            recordFrame(FrameMetrics(frameMetrics))
            // Restamps the window so getStartTime reflects the latest frame report.
            markStartTime(window)
        }
    }


    private fun markStartTime(window: Window) {
        // Does nothing while startTimes is null, i.e. before startTracking or after stopTracking.
        startTimes?.set(
            window,
            System.currentTimeMillis()
        )
    }
}
