/*
 * Masks sensitive regions of screenshots and sizes frames for video. collectMaskRects walks a view
 * tree and records one rect per view to hide. drawMasks merges two such maps by matching keys and
 * paints each rect with a shared Paint colored from maskColor. getMaxVideoSize bounds the frame
 * from the screen, fitVideoSize trims that bound to a bitmap's aspect and aligns it, and
 * rotateBitmap and scaleBitmap transform the frame.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.mask

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.util.LogDescriber
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.ScreenMetrics
import com.cyvazo.sdk.smartlook.util.WebViewBounds
import java.lang.ref.WeakReference
import kotlin.math.min

internal object ViewMasker {

    private val TAG = VideoSize::class.java.simpleName

    /**
     * Only WebView entries set an index, one per bounding rect, so one WebView can own several
     * keys. Data-class equality lets drawMasks match keys by view and index.
     */
    data class ViewMapKey(val view: View, val index: Int? = null)

    private var maskColor = Color.BLACK

    /**
     * Created on first use with the current maskColor. setMaskColor updates both, so later draws
     * use the new color.
     */
    private val sensitiveViewPaint: Paint by lazy {
        Paint().apply {
            color = getMaskColor()
        }
    }

    fun getMaskColor(): Int {
        return maskColor
    }

    fun setMaskColor(color: Int) {
        sensitiveViewPaint.color = color
        maskColor = color
    }

    @JvmStatic
    fun drawMasks(
            screenshot: Bitmap,
            physicalSensitiveViewRects: Map<ViewMapKey, Rect>,
            viewSensitiveViewRects: Map<ViewMapKey, Rect>
    ): Bitmap {
        // The canvas paints straight into the given bitmap, which must therefore be mutable, and
        // that same object is returned.
        val canvas = Canvas(screenshot)
        val absoluteSensitiveViewRects = mutableListOf<Rect>()

        val intersectedViewMapRects = mutableListOf<ViewMapKey>()

        // A key in both maps is masked only by the rect ViewPositionResolver.intersect returns for
        // its pair. Keys found in just one map keep their own rect via the two loops below.
        physicalSensitiveViewRects.forEach { viewMapCandidate ->
            viewSensitiveViewRects.forEach { viewMap ->
                if (viewMapCandidate.key == viewMap.key) {
                    absoluteSensitiveViewRects.add(
                            ViewPositionResolver.intersect(viewMapCandidate.value, viewMap.value)
                    )

                    intersectedViewMapRects.add(viewMapCandidate.key)
                }
            }
        }

        physicalSensitiveViewRects.forEach { viewMapCandidate ->
            if (!intersectedViewMapRects.contains(viewMapCandidate.key)) {
                absoluteSensitiveViewRects.add(viewMapCandidate.value)
            }
        }

        viewSensitiveViewRects.forEach { viewMapCandidate ->
            if (!intersectedViewMapRects.contains(viewMapCandidate.key)) {
                absoluteSensitiveViewRects.add(viewMapCandidate.value)
            }
        }

        absoluteSensitiveViewRects.forEach { rect ->
            canvas.drawRect(rect, sensitiveViewPaint)
        }

        return screenshot
    }

    @JvmStatic
    fun collectMaskRects(
            view: ViewGroup,
            sensitiveViews: List<WeakReference<View>>,
            insensitiveViews: List<WeakReference<View>>,
            maskedClasses: List<Class<*>>
    ): Map<ViewMapKey, Rect> {
        return mutableMapOf<ViewMapKey, Rect>().apply {
            recursiveCollectCanvasRects(view, sensitiveViews, insensitiveViews, maskedClasses, this)
        }.toMap()
    }

    private fun recursiveCollectCanvasRects(
            view: ViewGroup,
            sensitiveViews: List<WeakReference<View>>,
            insensitiveViews: List<WeakReference<View>>,
            maskedClasses: List<Class<*>>,
            viewMap: MutableMap<ViewMapKey, Rect>
    ) {
        (0 until view.childCount)
                .map { view.getChildAt(it) }
                .forEach { child ->
                    if (RectTransformer.isCapturable(child)) {
                        // Children failing isCapturable are skipped with their whole subtree. Mask
                        // targets get the rect from ViewPositionResolver.resolve under an
                        // index-free key.
                        if (RectTransformer.isMaskTarget(child, sensitiveViews, insensitiveViews, maskedClasses)) {
                            viewMap[ViewMapKey(child)] = ViewPositionResolver.resolve(child)

                            // getClipChildren exists only from API 18, hence the version check. A
                            // target group that clips its children is not descended into, while
                            // other targets still recurse below.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                                    (child as? ViewGroup)?.clipChildren == true) {
                                return@forEach
                            }
                        } else {
                            // A WebView that is not itself a target adds each rect from
                            // WebViewBounds.getBoundingRects, keyed by its list position.
                            if (child is WebView) {
                                WebViewBounds
                                        .getBoundingRects(child)
                                        .forEachIndexed { index, rect ->
                                            viewMap[ViewMapKey(child, index)] = rect
                                        }
                            }
                        }
                        if (child is ViewGroup) {
                            recursiveCollectCanvasRects(child, sensitiveViews, insensitiveViews, maskedClasses, viewMap)
                        }
                    }
                }
    }

    /**
     * Only 90 and 270 are applied, and both swap width and height. Any other angle, 180 included,
     * returns the input bitmap itself.
     */
    fun rotateBitmap(bitmap: Bitmap, angle: Int): Bitmap {
        if (angle == 90 || angle == 270) {
            val matrix = Matrix()
            matrix.postRotate(angle.toFloat())
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        return bitmap
    }

    fun scaleBitmap(bitmap: Bitmap, videoSize: VideoSize): Bitmap {
        return Bitmap.createScaledBitmap(bitmap, videoSize.width, videoSize.height, true)
    }


    /**
     * Half the oriented screen height, capped at 720: a height of 1920 gives 720, and 1280 gives
     * 640.
     */
    private fun getMaxDimension() = min(ScreenMetrics.getOrientedHeight() / 2, 720)

    fun getMaxVideoSize(): VideoSize {
        val screenLifecycleHandler = ServiceLocator.screenLifecycleHandler

        // Keeps the screen's aspect at that height. For a 1080 by 1920 screen with orientation 0
        // and a dimension of 720, 1080/1920*720 = 405. A nonzero orientation inverts the ratio,
        // and a null getScreenSize throws at !!.
        val width = if (ScreenMetrics.getOrientation() != 0) {
            screenLifecycleHandler.getScreenSize()!!.y / screenLifecycleHandler.getScreenSize()!!.x.toFloat() * getMaxDimension()
        } else {
            screenLifecycleHandler.getScreenSize()!!.x / screenLifecycleHandler.getScreenSize()!!.y.toFloat() * getMaxDimension()
        }

        return VideoSize(width.toInt(), getMaxDimension()).also {
            Logger.log(
                    -1,
                    TAG,
                    "Max video size: ${LogDescriber.describe(it)}"
            )
        }
    }

    /**
     * Trims one side of recordingSize to the bitmap's aspect. For 405 by 720 against 1080 by 2340,
     * 0.5625 exceeds 0.4615, so the width becomes 720*0.4615 = 332, which alignSize turns into 320
     * by 720.
     */
    fun fitVideoSize(recordingSize: VideoSize, bitmap: Bitmap): VideoSize {
        val aspectRatio = bitmap.width / bitmap.height.toFloat()
        val recorderRatio = recordingSize.width / recordingSize.height.toFloat()

        var newWidth = recordingSize.width
        var newHeight = recordingSize.height

        if (recorderRatio > aspectRatio) {
            newWidth = (recordingSize.height * aspectRatio).toInt()
        } else {
            newHeight = (recordingSize.width / aspectRatio).toInt()
        }

        return alignSize(newWidth, newHeight)
    }

    // Rounds odd sizes up to even, then down to a multiple of 16
    private fun alignSize(width: Int, height: Int): VideoSize {
        // The odd-to-even step only changes remainders of 15: 335 becomes 336 and stays, while 334
        // drops to 320. Inputs below 15 end at 0.
        var alignedWidth = width
        var alignedHeight = height

        if (alignedWidth % 2 == 1) {
            alignedWidth++
        }

        if (alignedHeight % 2 == 1) {
            alignedHeight++
        }

        alignedWidth -= alignedWidth % 16
        alignedHeight -= alignedHeight % 16

        return VideoSize(alignedWidth, alignedHeight)
    }
}
