/*
 * Wraps an existing window callback so that touches and window attach and detach can be observed
 * before the wrapped callback handles them. Each touch first goes to the inherited
 * handleTouchEvent, and the overridden notify hooks pass each resulting Multitouch on to the event
 * listener. Attach and detach report the window to the lifecycle listener. The window is held only
 * weakly, so this wrapper does not keep it alive.
 */
package com.cyvazo.sdk.smartlook.analytics.window

import android.view.MotionEvent
import android.view.Window
import com.cyvazo.sdk.smartlook.analytics.video.callback.CallbackInstaller
import com.cyvazo.sdk.smartlook.analytics.events3.Multitouch
import java.lang.ref.WeakReference

class TouchTrackingWindowCallback(
        callback: Window.Callback,
        private val eventListener: CallbackInstaller.EventListener,
        private val windowListener: CallbackInstaller.WindowLifecycleListener,
        private val windowRef: WeakReference<Window>)
    : WindowCallbackDelegate(callback) {

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Tracking runs before dispatch, so the touch is seen whatever the wrapped callback then
        // does with it.
        handleTouchEvent(event)

        return super.dispatchTouchEvent(event)
    }

    override fun onAttachedToWindow() {
        // If the window has been collected, the listener is skipped, but the wrapped callback is
        // still told.
        windowRef.get()?.let(windowListener::onWindowAttached)

        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        windowRef.get()?.let(windowListener::onWindowDetached)

        super.onDetachedFromWindow()
    }

    override fun notifyEventStarted(multitouch: Multitouch) = eventListener.onEventStarted(multitouch)

    override fun notifyEventEnded(multitouch: Multitouch) = eventListener.onEventEnded(multitouch)

    override fun notifyEventChanged(multitouch: Multitouch) = eventListener.onEventChanged(multitouch)

    override fun notifyEventDispatched(multitouch: Multitouch) = eventListener.onEventDispatched(multitouch)
}
