/*
 * At start, picks one earlier session folder under the records root and keeps the check response
 * and the init responses by sid. Each saveInitResponse uploads that folder's closed records to the
 * writer host named in the check response. saveCheckResponse must run before saveInitResponse,
 * which reads the check response with a non-null assertion. A record counts as closed when its
 * folder holds record.json, the file SessionHandler.closeRecord writes.
 */
package com.cyvazo.sdk.smartlook.analytics

import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.api.model.InitResponse
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import java.io.File

/**
 * The one session an earlier run left on disk (records/<session>/<index>/ with record.json and
 * frames), checked and initialized on its own so its closed records can be uploaded.
 */
internal class CacheHandler {

    companion object {
        private val TAG = CacheHandler::class.java.simpleName
    }

    /**
     * Read when this handler is set up, before this run's init response replaces it.
     */
    private val lastSid: String? = SdkPreferences.sdkInitResponse?.sid

    private var sessionFolder: File? = null
    private var checkResponse: CheckResponse? = null
    private val initResponses = HashMap<String, InitResponse>()

    /**
     * Picks a session folder other than the current session's that holds closed records.
     */
    fun loadCachedSession(currentSessionName: String): Boolean {
        sessionFolder = Logger.getRecordsRoot().listFiles().orEmpty()
            .firstOrNull { it.name != currentSessionName && closedRecords(it).isNotEmpty() }
        return sessionFolder != null
    }

    private fun closedRecords(sessionFolder: File): List<File> =
        sessionFolder.listFiles().orEmpty().filter { File(it, "record.json").exists() }

    fun saveCheckResponse(checkResponse: CheckResponse) {
        this.checkResponse = checkResponse
    }

    fun saveInitResponse(initResponse: InitResponse, sid: String) {
        initResponses[sid] = initResponse
        val checkResponse = checkResponse!!
        // With no writer host or no chosen folder, nothing is uploaded, though the init response
        // has already been stored above.
        val writerHost = checkResponse.recording?.writerHost ?: return
        closedRecords(sessionFolder ?: return).forEach {
            ServiceLocator.uploadApiHandler.uploadRecord(it, checkResponse.vid!!, initResponse.sid!!, writerHost)
        }
    }

    /**
     * The records stay on disk for the next start.
     */
    fun fallback() {
        Logger.info(-1, TAG, "Cached records left for the next start: ${sessionFolder?.name}")
    }

    fun getLastSid(): String? = lastSid

    fun getCheckResponse(): CheckResponse? = checkResponse

    fun getInitResponse(key: String): InitResponse? = initResponses[key]
}
