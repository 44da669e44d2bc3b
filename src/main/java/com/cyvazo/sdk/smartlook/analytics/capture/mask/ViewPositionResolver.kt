/*
 * Turns a view into a rect in screen coordinates, taking the position from getLocationOnScreen and
 * the size from the view's width and height. Hit testing and masking use these rects. intersect
 * copies its first argument, so neither input changes: (0,0,10,10) with (5,5,20,20) gives
 * (5,5,10,10).
 */
package com.cyvazo.sdk.smartlook.analytics.capture.mask

import android.app.Activity
import android.graphics.Point
import android.graphics.Rect
import android.view.View

internal object ViewPositionResolver {

    /**
     * The view's rect in screen coordinates.
     */
    fun resolve(view: View): Rect = getPosition(view).let { Rect(it.x, it.y, it.x + view.width, it.y + view.height) }

    /**
     * The overlap of both rects, empty when they do not overlap.
     */
    fun intersect(a: Rect, b: Rect): Rect = Rect(a).apply { if (!intersect(b)) setEmpty() }

    /**
     * Null when the activity has no content view yet.
     */
    fun resolveContentView(activity: Activity): View? = activity.findViewById(android.R.id.content)

    fun getPosition(view: View): Point = IntArray(2).let {
        view.getLocationOnScreen(it)
        Point(it[0], it[1])
    }
}
