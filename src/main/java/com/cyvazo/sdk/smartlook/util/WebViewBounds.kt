/*
 * Finds the on-screen rectangles of web page elements that should be masked: those with the
 * smartlook-hide class and inputs other than buttons and submits. A script is run on the view's UI
 * thread, and it returns each element's client rect as JSON. Each rect is parsed, scaled by screen
 * density and shifted by the view's position. The caller blocks on a latch until that work
 * finishes, so it must not run on the thread that handles the view's posted work.
 */
package com.cyvazo.sdk.smartlook.util

import android.graphics.Rect
import android.os.Build
import android.webkit.WebView
import com.cyvazo.sdk.smartlook.analytics.capture.mask.RectTransformer
import com.cyvazo.sdk.smartlook.analytics.capture.mask.ViewPositionResolver
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CountDownLatch

object WebViewBounds {

    private val tag = javaClass.simpleName

    private val density by lazy { ScreenMetrics.getDensity() }

    /**
     * Gives an empty list when JavaScript is disabled or the API level is below KitKat. The
     * latch's countDown and await make the write to rects on the UI thread visible to the caller.
     */
    fun getBoundingRects(view: WebView): List<Rect> {
        var rects = emptyList<Rect>()
        val latch = CountDownLatch(1)
        view.post {
            if (!view.settings.javaScriptEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // No script can be evaluated, so release the waiting caller right away.
                latch.countDown()
                return@post
            }

            val offset = ViewPositionResolver.getPosition(view)

            val script = """
                (function () {
                    return JSON.stringify(
                        Array.from(document.querySelectorAll('.smartlook-hide,input:not([type="button"]):not([type="submit"])')).map(function (element) {
                            return element.getBoundingClientRect()
                        })
                    )
                })()
            """.trimIndent()

            // The reply comes as a JSON-encoded string literal. Removing every quote leaves array
            // text with bare keys, which org.json still accepts.
            view.evaluateJavascript(script) { reply ->
                // Remove escape symbols
                val correctedReply = reply
                    .replace("\\\"", "")
                    .replace("\"", "")
                val boundingClientRects = mutableListOf<BoundingClientRect>()
                // A reply that is not an array gives no rects. A malformed element ends parsing;
                // rects parsed before it are still used.
                try {
                    val rectArray = JSONArray(correctedReply)
                    (0 until rectArray.length())
                        .map { rectArray.getJSONObject(it) }
                        .forEach { boundingClientRects.add(BoundingClientRect(it)) }
                } catch (ex: Exception) {
                    Logger.e(-1, tag, ex)
                }
                // Rects are scaled by density first, then offset, because the offset is already in
                // screen pixels.
                rects = boundingClientRects.map { it.toRect() }
                    .asSequence()
                    .map { r -> r.apply { RectTransformer.scale(this, density) } }
                    .map { r -> r.apply { offset(offset.x, offset.y) } }
                    .toList()

                latch.countDown()
            }
        }
        // The wait has no timeout, so a callback that never fires blocks the caller indefinitely.
        latch.await()

        return rects
    }

    @Suppress("PropertyName")
    data class BoundingClientRect(
        val x: Double,
        val y: Double,
        val width: Double,
        val height: Double,
        val top: Double,
        val right: Double,
        val bottom: Double,
        val left: Double
    ) {

        /**
         * Every one of the eight keys must be present; a missing key throws a JSONException.
         */
        constructor(jsonObject: JSONObject) : this(
            x = jsonObject.getDouble("x"),
            y = jsonObject.getDouble("y"),
            width = jsonObject.getDouble("width"),
            height = jsonObject.getDouble("height"),
            top = jsonObject.getDouble("top"),
            right = jsonObject.getDouble("right"),
            bottom = jsonObject.getDouble("bottom"),
            left = jsonObject.getDouble("left")
        )

        /**
         * Only the edges are used, and toInt truncates toward zero, so 10.7 becomes 10.
         */
        fun toRect() = Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())

    }

}
