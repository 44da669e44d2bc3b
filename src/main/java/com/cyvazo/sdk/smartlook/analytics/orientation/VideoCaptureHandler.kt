/*
 * Saves captured frames for the active record. The first frame fixes the output size, and every
 * frame is scaled to that size, JPEG-compressed and written under the session handler's lock. Each
 * written frame is then reported with its timestamp.
 */
package com.cyvazo.sdk.smartlook.analytics.orientation

import android.graphics.Bitmap
import com.cyvazo.sdk.smartlook.analytics.capture.mask.VideoSize
import com.cyvazo.sdk.smartlook.analytics.capture.mask.ViewMasker
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import java.io.File
import java.io.FileOutputStream

/**
 * Writes each masked frame, scaled to the video size, as `<time>.jpg` into the current record's
 * folder. The video size is fitted to the first frame and kept.
 */
internal class VideoCaptureHandler {

    var videoWidth: Int = 0
    var videoHeight: Int = 0

    fun captureFrame(bitmap: Bitmap) {
        // Zero means the size has not been fitted yet. The fitted size is also stored in
        // SdkPreferences.
        if (videoWidth == 0 || videoHeight == 0) {
            val videoSize = ViewMasker.fitVideoSize(ViewMasker.getMaxVideoSize(), bitmap)
            SdkPreferences.setVideoSize(videoSize)
            videoWidth = videoSize.width
            videoHeight = videoSize.height
        }

        // Taken before scaling, so the same value becomes both the file name and the time passed
        // to onFrameCaptured.
        val time = System.currentTimeMillis()
        val frame = ViewMasker.scaleBitmap(bitmap, VideoSize(videoWidth, videoHeight))
        // Under the session handler's lock, which closing a record takes: a frame finished after
        // a pause is dropped rather than written into the next record.
        val sessionHandler = ServiceLocator.sessionHandler
        synchronized(sessionHandler) {
            if (!sessionHandler.isRecording()) return
            FileOutputStream(File(sessionHandler.getRecordFolder(), "$time.jpg")).use {
                // Quality 80 on JPEG's 0 to 100 scale.
                frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
            }
            sessionHandler.onFrameCaptured(time)
        }
    }

    companion object {
        private const val JPEG_QUALITY = 80
    }
}
