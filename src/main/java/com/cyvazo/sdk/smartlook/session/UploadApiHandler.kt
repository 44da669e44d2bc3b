/*
 * Sends data to the writer hosts through the network rest handler, with vid, sid and record
 * queries. Events go as file attachments when there are any, and otherwise inline from the request
 * body. A record is sent as its two JSON files plus every jpg frame. DeleteOnSuccess ties each
 * upload to the files it removes.
 */
package com.cyvazo.sdk.smartlook.session

import com.cyvazo.sdk.smartlook.api.model.EventsRequest
import com.cyvazo.sdk.smartlook.http.model.Query
import com.cyvazo.sdk.smartlook.http.part.FilePart
import com.cyvazo.sdk.smartlook.http.part.Part
import com.cyvazo.sdk.smartlook.http.part.StringPart
import com.cyvazo.sdk.smartlook.locator.NetworkLocator
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.request.RecordingApi
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import java.io.File

/**
 * Uploads events to the analytics writer host and closed records to the recording writer host.
 * Sent files are deleted only on HTTP 200; after a failure they stay on disk.
 */
internal class UploadApiHandler {

    private val restHandler by lazy { NetworkLocator.restHandler }

    fun uploadEvents(eventFile: File?, eventAttachments: Array<File>?, eventsRequestBody: EventsRequest, isRefresh: Boolean, sessionKey: String) {
        val session = ServiceLocator.sessionHandler.getMemoryCachedSession("")
        // With no analytics writer host in the cached session's check response, nothing is
        // uploaded.
        val writerHost = session.checkResponse?.analytics?.writerHost ?: return
        // A missing vid or session id is sent as an empty value.
        val queries = listOf(
            Query("vid", SdkPreferences.sdkSettingVid ?: ""),
            Query("sid", session.sessionId ?: ""),
            Query("record", sessionKey),
            Query("refresh", isRefresh.toString())
        )
        if (eventAttachments != null) {
            // On success the attachments and, when given, the events file are all deleted.
            val sentFiles = eventAttachments.toList() + listOfNotNull(eventFile)
            restHandler.uploadEvents(writerHost + "rec/events/", eventAttachments.map { FilePart("events", it) }, queries, DeleteOnSuccess(sentFiles))
        } else {
            // Inline events have no files to delete.
            restHandler.trackEvents(writerHost + "rec/events/", eventsRequestBody.events, queries, DeleteOnSuccess(emptyList()))
        }
    }

    /**
     * readText throws if record.json or data.json is missing, before anything is sent.
     */
    fun uploadRecord(recordFolder: File, vid: String, sid: String, writerHost: String) {
        val parts = mutableListOf<Part>(
            StringPart("record", File(recordFolder, "record.json").readText()),
            StringPart("recordData", File(recordFolder, "data.json").readText())
        )
        // Frames are added in listing order; a folder that cannot be listed adds none.
        recordFolder.listFiles().orEmpty().filter { it.name.endsWith(".jpg") }.forEach { parts.add(FilePart("frame", it)) }
        val queries = listOf(Query("vid", vid), Query("sid", sid), Query("record", recordFolder.name))
        // On success the whole folder is deleted recursively, frames included.
        restHandler.uploadEvents(writerHost + "rec/record/", parts, queries, DeleteOnSuccess(listOf(recordFolder)))
    }

    private class DeleteOnSuccess<T>(private val files: List<File>) : RecordingApi.ResponseCallback<T> {

        override fun onResponse(code: Int, responseBody: T?) {
            // Any other code, including other 2xx codes, keeps the files.
            if (code == 200) files.forEach { Logger.deleteFile(it) }
        }

        override fun onError(e: Exception) {
        }
    }

}
