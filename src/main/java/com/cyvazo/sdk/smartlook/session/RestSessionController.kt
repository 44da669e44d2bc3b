/*
 * Runs the REST handshake that starts a recording session. initSession sends a check request built
 * from stored preferences. A usable check response is saved, then an identify call and an init
 * request follow, and the init result is saved too. Every step writes to the live sessionHandler
 * or to the cacheHandler, chosen by the fromCache flag passed down the chain. When check or init
 * fails, cache mode calls cacheHandler.fallback at once, while live mode waits four seconds and
 * assigns a session id if the current session is still uninitialized. Identify and referrer sync
 * are one-shot calls gated by preference flags that their listeners update.
 */
package com.cyvazo.sdk.smartlook.session

import android.os.Handler
import com.cyvazo.sdk.smartlook.analytics.Session
import com.cyvazo.sdk.smartlook.analytics.video.scope.ActivityScopeTracker
import com.cyvazo.sdk.smartlook.request.ResponseHandler
import com.cyvazo.sdk.smartlook.locator.NetworkLocator
import com.cyvazo.sdk.smartlook.http.model.Query
import com.cyvazo.sdk.smartlook.api.model.CheckRequest
import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.api.model.GeneralResponse
import com.cyvazo.sdk.smartlook.api.model.IdentifyRequest
import com.cyvazo.sdk.smartlook.api.model.InitRequest
import com.cyvazo.sdk.smartlook.api.model.InitResponse
import com.cyvazo.sdk.smartlook.api.model.UpdateRequest
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import java.util.concurrent.TimeUnit

internal class RestSessionController: SessionStorageBase() {

    /**
     * Resolved from NetworkLocator on first use rather than at construction.
     */
    private val restHandler by lazy { NetworkLocator.restHandler }

    companion object {
        private val TAG = RestSessionController::class.java.simpleName
        /**
         * 4 seconds gives 4000 ms, the wait before a live-mode fallback task runs.
         */
        private val FALLBACK_DELAY_MS = TimeUnit.SECONDS.toMillis(4)
    }

    /**
     * Marking identify as done makes shouldSkipIdentify return true, so identify is sent at most
     * once. On failure the flags stay unset and the next call retries.
     */
    class IdentifyResultListener : ResponseHandler.ResultListener<GeneralResponse> {

        override fun onSuccess(response: GeneralResponse) {
            SdkPreferences.setIdentifyAlreadyDone(true)
            SdkPreferences.setIdentifySent(true)
        }

        override fun onFailure() {
        }
    }

    /**
     * Clearing the force flag makes shouldSkipSync skip further updates. On failure it stays set,
     * so the next syncReferrer retries.
     */
    class UpdateResultListener : ResponseHandler.ResultListener<GeneralResponse> {

        override fun onSuccess(response: GeneralResponse) {
            SdkPreferences.setReferrerUpdateForce(false)
        }

        override fun onFailure() {
        }
    }

    /**
     * fromCache picks which store the responses go to, and it is carried into requestInit and
     * every fallback.
     */
    fun initSession(fromCache: Boolean) {
        val checkRequest = CheckRequest(
            apiKey = SdkPreferences.sdkSettingKey,
            vid = SdkPreferences.sdkSettingVid,
            uid = SdkPreferences.getSessionCustomUserId(),
            userProps = SdkPreferences.getSessionCustomUserProps()
        )

        restHandler.checkRecording(
            checkRequest, ResponseHandler(object : ResponseHandler.ResultListener<CheckResponse> {
                override fun onSuccess(checkResponse: CheckResponse) {
                    // No vid with recording disallowed is a valid answer: settings are stored, but
                    // no identify or init follows.
                    if (checkResponse.vid == null && !checkResponse.isRecordingAllowed) {
                        storeCheckResponse(checkResponse, fromCache)
                        return
                    }

                    // No vid while recording is allowed cannot start a session, so it takes the
                    // same path as a failed call.
                    if (checkResponse.vid == null) {
                        onCheckRestFailed(fromCache)
                        return
                    }

                    // applyCheckResponse saves the check response before calling requestInit.
                    // buildInitRequest reads it back and sends nothing if it is absent.
                    applyCheckResponse(fromCache, checkResponse)
                }

                override fun onFailure() {
                    onCheckRestFailed(fromCache)
                }
            })
        )
    }

    private fun storeCheckResponse(checkResponse: CheckResponse, fromCache: Boolean) {
        SdkPreferences.setSdkSettings(checkResponse)
        // Unlike applyCheckResponse, this stores the response without applying options,
        // identifying or requesting init.
        if (!fromCache) sessionHandler.saveCheckResponse(checkResponse) else cacheHandler.saveCheckResponse(checkResponse)
    }

    private fun applyCheckResponse(fromCache: Boolean, checkResponse: CheckResponse) {
        SdkPreferences.setSdkSettings(checkResponse)
        // Options are applied before identify, and identify runs before init, so the settings and
        // vid saved just above are already in place for both.
        ActivityScopeTracker.applyOptions(checkResponse.options)
        sendIdentify()

        if (!fromCache) sessionHandler.saveCheckResponse(checkResponse)
        else cacheHandler.saveCheckResponse(checkResponse)

        requestInit(fromCache)
    }

    private fun onCheckRestFailed(fromCache: Boolean) {
        Logger.log(-1, TAG, "Check rest call failed and trying to fallback!")
        // Cache mode hands recovery to cacheHandler at once; live mode only schedules a delayed
        // task, and only while a session exists and is not yet initialized.
        when (fromCache) {
            true -> cacheHandler.fallback()
            else -> {
                if (sessionHandler.currentSession != null && !sessionHandler.isSessionInitialized()) {
                    postDelayedTask(createCheckFallbackTask())
                }
            }
        }
    }

    private fun createCheckFallbackTask(): Runnable {
        return object : Runnable {
            override fun run() {
                // The state is checked again when the task runs, because init may have finished
                // during the delay; if it has, nothing is changed.
                if (sessionHandler.currentSession != null && !sessionHandler.isSessionInitialized()) {
                    sessionHandler.updateSessionId("0")
                }
            }
        }
    }

    fun requestInit(fromCache: Boolean) {
        // Example: a plain init passes sid "0", so a failed live init later sets the session id to
        // "0", and a successful one is saved under "0".
        requestInitWithSid(fromCache, "0")
    }

    fun requestInitWithSid(fromCache: Boolean, sid: String) {
        // Returns without a network call when no check response is stored for this mode or no vid
        // is set.
        val (request, queries) = buildInitRequest(fromCache) ?: return
        restHandler.initRecording(request, queries, ResponseHandler(
            object : ResponseHandler.ResultListener<InitResponse> {
                override fun onSuccess(initResponse: InitResponse) {
                    // A response missing rid or sid cannot be saved, so it is handled as a failed
                    // call.
                    if (initResponse.rid == null || initResponse.sid == null) {
                        onInitRestFailed(fromCache, sid)
                        return
                    }

                    // This is the sid that was sent in the request query, used only to log a
                    // mismatch with the server's sid.
                    val lastSid = queries.firstOrNull { it.name == "sid" }?.value

                    handleInitResponse(fromCache, sid, initResponse, lastSid)
                }

                override fun onFailure() {
                    // A failed init call falls back to the sid passed in.
                    onInitRestFailed(fromCache, sid)
                }
            }
        ))
    }

    private fun handleInitResponse(
        fromCache: Boolean,
        sid: String,
        initResponse: InitResponse,
        lastSid: String?
    ) {
        if (lastSid != initResponse.sid) {
            Logger.log(
                1,
                TAG,
                "Server returned different SID: lastSid=[${lastSid ?: "null"}] newSid=[${initResponse.sid}]"
            )
        }

        if (!fromCache) {
            SdkPreferences.setSdkInitResponse(initResponse)
            // Only live mode copies the init response into preferences, where buildInitRequest
            // later reads it as a fallback sid.
            sessionHandler.saveInitResponse(initResponse, sid)
        } else {
            cacheHandler.saveInitResponse(initResponse, sid)
        }
    }

    private fun onInitRestFailed(fromCache: Boolean, sid: String) {
        Logger.log(-1, TAG, "Init rest call failed and trying to fallback!")
        when (fromCache) {
            true -> cacheHandler.fallback()
            else -> {
                if (sessionHandler.currentSession != null && !sessionHandler.isSessionInitialized()) {
                    postDelayedTask(createInitFallbackTask(sid))
                }
            }
        }
    }

    private fun createInitFallbackTask(sid: String): Runnable {
        return object : Runnable {
            override fun run() {
                if (sessionHandler.currentSession != null && !sessionHandler.isSessionInitialized()) {
                    sessionHandler.updateSessionId(sid)
                }
            }
        }
    }

    private fun buildInitRequest(fromCache: Boolean): Pair<InitRequest, List<Query>>? {
        val checkData = getSessionData(fromCache) ?: return null
        // Live mode prefers the session's last sid and falls back to the sid from the stored init
        // response; cache mode reads only the cache's last sid.
        val sid = if (fromCache) {
            cacheHandler.getLastSid()
        } else {
            sessionHandler.getLastSid() ?: SdkPreferences.sdkInitResponse?.sid
        }

        val initRequest = InitRequest(
            apiKey = SdkPreferences.sdkSettingKey,
            vid = SdkPreferences.sdkSettingVid ?: return null,
            writerHost = checkData.recording?.writerHost)

        // The sid query is always present and holds an empty string when no earlier sid is known.
        val queries = listOf(Query("lookup", "find"), Query("sid", sid ?: ""))

        return Pair(initRequest, queries)
    }

    private fun postDelayedTask(runnable: Runnable) {
        // The no-argument Handler uses the Looper of the calling thread, so the task runs on that
        // thread after the delay.
        Handler().postDelayed(runnable, FALLBACK_DELAY_MS)
    }

    fun sendIdentify() {
        // The vid assertion below relies on this check having rejected a null or empty vid.
        if (shouldSkipIdentify()) return
        val identifyRequest = IdentifyRequest(
            vid = SdkPreferences.sdkSettingVid!!,
            uid = SdkPreferences.getSessionCustomUserId(),
            propsString = SdkPreferences.getSessionCustomUserProps()
        )
        restHandler.identify(identifyRequest, ResponseHandler(IdentifyResultListener()))
    }

    private fun shouldSkipIdentify(): Boolean {
        val settingVid = SdkPreferences.sdkSettingVid
        val customUserId = SdkPreferences.getSessionCustomUserId()
        // Identify is skipped when vid or user id is null or empty, or when it has already
        // succeeded; otherwise it is sent only if consent exists and its api flag is true.
        if (settingVid.isNullOrEmpty() ||
                customUserId.isNullOrEmpty() ||
                SdkPreferences.isIdentifyAlreadyDone) {
            return true
        }
        val consent = SdkPreferences.consent
        return consent == null || !consent.api
    }

    fun syncReferrer() {
        val session = sessionHandler.currentSession
        // The session is read once so that the check and the request use the same object.
        if (shouldSkipSync(session)) return

        val updateRequest = buildUpdateRequest(session!!) ?: return
        restHandler.updateRecording(updateRequest, ResponseHandler(UpdateResultListener()))
    }

    private fun shouldSkipSync(session: Session?): Boolean {
        // Sync runs only while the force flag is set and the current session has a check response,
        // which buildUpdateRequest relies on for its assertion.
        return !SdkPreferences.isReferrerUpdateForce || session == null || session.checkResponse == null
    }

    private fun buildUpdateRequest(session: Session): UpdateRequest? {
        val sid = session.sessionId
        val vid = session.checkResponse!!.vid
        // Returning null sends nothing and leaves the force flag set, so a later syncReferrer
        // tries again.
        if (sid.isNullOrEmpty() || vid.isNullOrEmpty()) return null

        return UpdateRequest(
            vid = vid,
            sid = sid,
            refererValue = SdkPreferences.referrerValue,
            refererSource = SdkPreferences.referrerSource
        )
    }
}
