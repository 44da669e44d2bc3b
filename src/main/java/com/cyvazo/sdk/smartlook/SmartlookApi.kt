/*
 * Puts the service calls in order at each transition. start runs a one-time check of stored data,
 * activates screen tracking, opens or resumes the session and then starts capture. pause and stop
 * share halt, and only stop ends the session afterwards. A paused session is therefore resumed by
 * the next start, at the record index that closeRecord already advanced.
 */
package com.cyvazo.sdk.smartlook

import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.util.SdkPreferences

/**
 * Start, pause and stop of the recording; Smartlook and ScreenLifecycleHandler call these.
 */
internal class SmartlookApi {

    fun start() {
        // Stored data that no longer validates is dropped once; the key set just before is kept.
        if (!SdkPreferences.isConsistencyChecked()) {
            if (!SdkPreferences.isConsistent) {
                val key = SdkPreferences.sdkSettingKey
                SdkPreferences.clearAll()
                SdkPreferences.setSdkSettingKey(key)
            }
            SdkPreferences.markConsistencyChecked()
        }

        ServiceLocator.screenLifecycleHandler.activate()
        val session = ServiceLocator.sessionHandler.startSession()
        // Looked up before the live init, which replaces the sid the earlier run had.
        val hasCachedRecords = ServiceLocator.cacheHandler.loadCachedSession(session.sessionName)
        ServiceLocator.tracker.resume()
        // The live session is initialized first; the cached session's init, passing true, runs
        // only after capture has started.
        ServiceLocator.recorderApiHandler.initSession(false)
        ServiceLocator.ssHandler.startCapture()
        if (hasCachedRecords) ServiceLocator.recorderApiHandler.initSession(true)
    }

    fun pause() {
        halt(false)
    }

    fun stop() {
        halt(true)
        ServiceLocator.sessionHandler.endSession()
    }

    private fun halt(isSessionFinished: Boolean) {
        // With no current session, none of the halt steps run.
        val session = ServiceLocator.sessionHandler.currentSession ?: return
        // Flushed while still recording, so the journal can still be uploaded.
        ServiceLocator.tracker.flush(isSessionFinished, false, session.sessionName)
        // Recording stops before the record closes, so no later frame goes into the next record.
        ServiceLocator.sessionHandler.stopRecording()
        ServiceLocator.sessionHandler.closeRecord()
        // Capture stops last; meanwhile takeFrame already returns early once isRecording is false.
        ServiceLocator.ssHandler.stopCapture()
    }
}
