/*
 * Contract for hooking a window. An installer takes a listener for the four touch phases and one
 * for window attach and detach, and returns an Int.
 */
package com.cyvazo.sdk.smartlook.analytics.video.callback

import android.view.Window
import com.cyvazo.sdk.smartlook.analytics.events3.Multitouch

abstract class CallbackInstaller {

    abstract fun installCallback(eventListener: EventListener, windowListener: WindowLifecycleListener): Int

    /**
     * Its four methods match the phases that CallbackBase dispatches.
     */
    interface EventListener {

        fun onEventStarted(multitouch: Multitouch)

        fun onEventChanged(multitouch: Multitouch)

        fun onEventEnded(multitouch: Multitouch)

        fun onEventDispatched(multitouch: Multitouch)
    }

    interface WindowLifecycleListener {

        fun onWindowAttached(window: Window)

        fun onWindowDetached(window: Window)
    }
}
