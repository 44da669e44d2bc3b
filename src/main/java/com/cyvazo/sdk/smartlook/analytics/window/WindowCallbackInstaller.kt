/*
 * Installs a TouchTrackingWindowCallback on one window, wrapping the callback it already had. It
 * skips the window when its current callback is already a tracker, so repeated calls do not stack
 * trackers.
 */
package com.cyvazo.sdk.smartlook.analytics.window

import android.view.Window
import com.cyvazo.sdk.smartlook.analytics.video.callback.CallbackInstaller
import java.lang.ref.WeakReference

class WindowCallbackInstaller(private val window: Window) : CallbackInstaller() {

    // Returns 0 when the tracking callback was installed, 1 when the window already had one.
    override fun installCallback(eventListener: CallbackInstaller.EventListener, windowListener: CallbackInstaller.WindowLifecycleListener): Int =
            with(window.callback) {
                if (this is TouchTrackingWindowCallback) 1
                else window.apply {
                    // The old callback becomes the delegate, and the window is passed only as a
                    // weak reference.
                    callback = TouchTrackingWindowCallback(this@with, eventListener, windowListener, WeakReference(this))
                }.let { 0 }
            }
}
