/*
 * Public entry object whose start and pause keep the isPaused flag inherited from SmartlookBase in
 * step with the matching SmartlookApi calls.
 */
package com.cyvazo.sdk.smartlook

import com.cyvazo.sdk.smartlook.locator.ServiceLocator

object Smartlook : SmartlookBase() {

    /**
     * Does nothing until a start with a valid key has finished.
     */
    fun start() {
        if (!isStarted) return
        isPaused = false
        ServiceLocator.smartlookApi.start()
    }

    fun pause() {
        isPaused = true
        ServiceLocator.smartlookApi.pause()
    }
}
