/*
 * startCapture runs one timer that, each period, posts a draw of the current decor view to the
 * main thread and waits for it. It then collects mask rects off the main thread, paints them over
 * the bitmap and hands the frame to the video capture handler. The timer keeps running while
 * recording is off, and takeFrame returns early then or when no activity is current. startCapture
 * cancels any earlier timer first, so only one runs.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.mask

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import com.cyvazo.sdk.smartlook.TimingConfig
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.util.BitmapUtils
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import java.util.Timer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.timer

/**
 * Takes a masked frame of the current activity at the SDK frame rate while the session records.
 */
internal class SSHandler {

    private val TAG = SSHandler::class.java.simpleName

    private val mainHandler = Handler(Looper.getMainLooper())

    private var captureTimer: Timer? = null

    fun startCapture() {
        stopCapture()
        // A daemon timer with a fixed delay, so frames missed while the main thread was busy are
        // not taken in a burst afterwards.
        captureTimer = timer(TAG, true, 0L, 1000L / SdkPreferences.getSdkFrameRate()) {
            try {
                // Exceptions are logged and swallowed, because one escaping the task would end the
                // timer's thread and stop all later frames.
                takeFrame()
            } catch (e: Exception) {
                Logger.e(-1, TAG, e)
            }
        }
    }

    fun stopCapture() {
        captureTimer?.cancel()
        captureTimer = null
    }

    private fun takeFrame() {
        val activity = ServiceLocator.screenLifecycleHandler.currentActivity()
        if (!ServiceLocator.sessionHandler.isRecording() || activity == null) return

        // The decor view is drawn on the main thread. The wait has a timeout so that a main
        // looper that does not run cannot hold this timer forever; the frame is then skipped.
        val decorView = activity.window.decorView
        // Written on the main thread and read here after await, which the latch orders after
        // countDown.
        var bitmap: Bitmap? = null
        val latch = CountDownLatch(1)
        val draw = Runnable {
            // A decor view that is not laid out yet leaves bitmap null, and the frame is skipped
            // below.
            if (decorView.width > 0 && decorView.height > 0) {
                bitmap = BitmapUtils.createSolidBitmap(decorView.width, decorView.height, ServiceLocator.screenLifecycleHandler.color)
                        .also { decorView.draw(Canvas(it)) }
            }
            latch.countDown()
        }
        mainHandler.post(draw)
        if (!latch.await(TimingConfig.shortTimeoutMillis, TimeUnit.MILLISECONDS)) {
            // Removing the posted runnable keeps a late draw from running once the frame is
            // abandoned; if it has already started, its bitmap is never used.
            mainHandler.removeCallbacks(draw)
            return
        }
        val frame = bitmap ?: return

        // Masks are collected here, off the main thread, since WebViewBounds blocks on it.
        val sessionHandler = ServiceLocator.sessionHandler
        val maskRects = ViewMasker.collectMaskRects(
                decorView as ViewGroup,
                sessionHandler.getSensitiveViews(),
                sessionHandler.getInsensitiveViews(),
                sessionHandler.getMaskedClasses()
        )
        ViewMasker.drawMasks(frame, maskRects, emptyMap())
        ServiceLocator.videoCaptureHandler.captureFrame(frame)
    }
}
