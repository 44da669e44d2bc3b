/*
 * Converts a MotionEvent into a Multitouch holding every pointer's truncated position and its id.
 * It then routes the Multitouch to one of four abstract hooks according to the masked action.
 */
package com.cyvazo.sdk.smartlook.analytics.video.callback

import android.view.MotionEvent
import com.cyvazo.sdk.smartlook.analytics.events3.Multitouch
import com.cyvazo.sdk.smartlook.analytics.events3.PointerTouch

/**
 * Turns a touch event into a Multitouch of all its pointers and reports it by its phase.
 */
abstract class CallbackBase {

    fun handleTouchEvent(event: MotionEvent) {
        // All pointers are included even on a pointer up or down, so a two-finger event where one
        // finger lifts still lists both.
        val multitouch = Multitouch((0 until event.pointerCount).map {
            PointerTouch(event.getX(it).toInt(), event.getY(it).toInt(), event.getPointerId(it))
        })

        // actionMasked strips the pointer index, so secondary pointers going down or up map the
        // same way as the first pointer.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> notifyEventStarted(multitouch)
            MotionEvent.ACTION_MOVE -> notifyEventChanged(multitouch)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> notifyEventEnded(multitouch)
            else -> notifyEventDispatched(multitouch)
        }
    }

    abstract fun notifyEventStarted(multitouch: Multitouch)

    abstract fun notifyEventEnded(multitouch: Multitouch)

    abstract fun notifyEventChanged(multitouch: Multitouch)

    abstract fun notifyEventDispatched(multitouch: Multitouch)
}
