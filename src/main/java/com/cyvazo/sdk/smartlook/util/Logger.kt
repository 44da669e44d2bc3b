/*
 * Filters android.util.Log output by level and manages the SDK's on-disk layout. folder() builds
 * paths below a cached root. The event helpers write and read JSON arrays of events, and the
 * records folders hold per-record data. Event files get unique, timestamped names and are read
 * back in name order, so loading joins the saves in the order they were made.
 */
package com.cyvazo.sdk.smartlook.util

import android.util.Log
import com.cyvazo.sdk.smartlook.analytics.events2.Event
import com.cyvazo.sdk.smartlook.c.JsonConverter
import com.cyvazo.sdk.smartlook.c.JsonName
import com.cyvazo.sdk.smartlook.c.JsonSerializable
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Logging filtered by allowedLevels, and the SDK's files under <filesDir>/smartlook/:
 * events/<session>/<record>/ and temp/<session>/<record>/ (journal copies) for events,
 * session/<session>/<record>/ for the whole-session events, records/<session>/<record>/ for the
 * frames and JSON of one record. Every event file is a JSON array of events.
 */
object Logger {

    /**
     * Only messages whose level is in this list are written to android.util.Log. Level 0 holds the
     * messages meant for the app developer and is the only one allowed by default.
     */
    var allowedLevels: MutableList<Int?> = mutableListOf(0)

    /**
     * Resolved on first use; reset() drops it so the next use resolves it again.
     */
    private var root: File? = null

    /**
     * Writes at debug priority.
     */
    fun log(level: Int, tag: String, msg: String) {
        if (allowedLevels.contains(level)) Log.d(tag, msg)
    }

    fun warn(level: Int, tag: String, msg: String) {
        if (allowedLevels.contains(level)) Log.w(tag, msg)
    }

    fun info(level: Int, tag: String, msg: String) {
        if (allowedLevels.contains(level)) Log.i(tag, msg)
    }

    /**
     * Writes the full stack trace at error priority.
     */
    fun e(level: Int, tag: String, e: Exception) {
        if (allowedLevels.contains(level)) Log.e(tag, Log.getStackTraceString(e))
    }

    /**
     * format gets the file paths, comma separated, as its one argument.
     */
    fun logFiles(level: Int, tag: String, files: List<File>, format: String) =
        info(level, tag, String.format(format, files.joinToString { it.path }))

    fun reset() {
        root = null
    }

    /**
     * Null names are skipped, so with no recordIndex the session folder itself is returned. mkdirs
     * runs only when create is true, and its result is ignored.
     */
    private fun folder(create: Boolean, vararg names: String?): File {
        // Caches <filesDir>/smartlook the first time it is needed.
        val base = root ?: File(ApplicationHolder.getApplicationContext().filesDir, "smartlook").also { root = it }
        return names.filterNotNull().fold(base) { parent, name -> File(parent, name) }.also { if (create) it.mkdirs() }
    }

    // A new name per call, so saving again for the same record never replaces earlier events.
    private fun newEventsFileName() = "${System.currentTimeMillis()}_${IdGenerator.generateAlphanumeric(8)}.json"

    /**
     * journal chooses the temp folder over events.
     */
    fun getEventsFolder(create: Boolean, journal: Boolean, sessionName: String, recordIndex: String? = null): File =
        folder(create, if (journal) "temp" else "events", sessionName, recordIndex)

    fun getWholeSessionEventsFolder(create: Boolean, journal: Boolean, sessionName: String, recordIndex: String? = null): File =
        folder(create, "session", sessionName, recordIndex)

    /**
     * Every call names a new file in the record's folder, for example session/s1/3/<millis>_<8
     * chars>.json.
     */
    fun getWholeSessionEventsFile(create: Boolean, sessionName: String, recordIndex: Int): File =
        File(getWholeSessionEventsFolder(create, false, sessionName, "$recordIndex"), newEventsFileName())

    fun getTempEventsFile(create: Boolean, sessionName: String, recordIndex: Int): File =
        File(getEventsFolder(create, true, sessionName, "$recordIndex"), newEventsFileName())

    /**
     * Replaces the file's contents with the whole list written as one JSON array.
     */
    fun saveEvents(file: File, events: List<Event>) {
        file.writeText(JsonArrayUtils.toJsonArray(events).toString())
    }

    /**
     * Events of every file in the folder, oldest file first; a missing folder gives none.
     */
    fun loadEvents(folder: File): ArrayList<Event> = ArrayList<Event>().apply {
        // Names start with the millisecond time, so sorting by name follows save time as long as
        // the number of digits stays the same.
        folder.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }
            .forEach { addAll(Event.fromJsonArray(JSONArray(it.readText()))) }
    }

    fun deleteFile(file: File) {
        // Recursive, so a folder is removed with its contents; a failure is not reported.
        file.deleteRecursively()
    }

    /**
     * Always creates the folder.
     */
    fun getRecordsFolder(sessionName: String, recordIndex: Int): File = folder(true, "records", sessionName, "$recordIndex")

    /**
     * Not created here, so it may not exist yet.
     */
    fun getRecordsRoot(): File = folder(false, "records")

    /**
     * Holds a folder size limit, with JSON conversion under the key maxFolderSize.
     */
    internal class StorageSettings(val maxFolderSize: Long) : JsonSerializable {

        override fun toJson(): JSONObject = JSONObject().put("maxFolderSize", maxFolderSize)

        companion object : JsonConverter<StorageSettings> {

            val CONSISTENCY_LIST = listOf(JsonName("maxFolderSize", false))

            override fun fromJson(json: JSONObject) = StorageSettings(json.getLong("maxFolderSize"))
        }
    }
}
