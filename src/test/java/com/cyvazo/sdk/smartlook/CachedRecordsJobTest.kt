/*
 * Checks that a record left on disk by an earlier run is uploaded when the SDK starts again. The
 * test first makes the same check and init calls to the local test server that the SDK would make.
 * It stores the resulting key, settings and init response in the preferences. It then lays out a
 * closed record folder (with record.json) and an unclosed one (a frame only) under session
 * "earlier". Starting the SDK must upload only the closed folder, filed under the init sid, and
 * delete it locally.
 */
package com.cyvazo.sdk.smartlook

import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.api.model.InitResponse
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** A record an earlier run closed but could not upload is uploaded on the next start. */
@RunWith(RobolectricTestRunner::class)
class CachedRecordsJobTest {
    @Test
    fun uploadsTheEarlierRunsClosedRecordsOnTheNextStart() {
        val server = TestSupport.startServer()
        // What the earlier run left: the stand-in's vid and sid in the preferences, its closed
        // record 0 and its unclosed record 1 (a frame, no record.json) on disk. This JVM is the next start.
        fun post(path: String, body: JSONObject) = (URL(server.baseUrl + path).openConnection() as HttpURLConnection).run {
            doOutput = true
            outputStream.use { it.write(body.toString().toByteArray()) }
            // Setting doOutput and writing the body makes HttpURLConnection send a POST; reading
            // inputStream then waits for the reply, parsed whole as JSON.
            JSONObject(inputStream.reader().readText())
        }
        val check = post("rec/check/mobile/", JSONObject().put("key", "key-1"))
        // The vid from the check reply goes into init, and the sid init returns is the one the
        // upload must be filed under.
        val sid = post("rec/init/mobile/?lookup=find&sid=", JSONObject().put("vid", check.getString("vid"))).also {
            SdkPreferences.setSdkSettingKey("key-1")
            SdkPreferences.setSdkSettings(CheckResponse.fromJson(check))
            SdkPreferences.setSdkInitResponse(InitResponse.fromJson(it))
        }.getString("sid")
        // Record index 0 of session "earlier"; its record.json is what marks it as closed.
        val closed = Logger.getRecordsFolder("earlier", 0)
        File(closed, "record.json").writeText("{\"session_start\":1}")
        File(closed, "data.json").writeText("{\"index\":0}")
        File(closed, "1.jpg").writeBytes(byteArrayOf(1, 2, 3))
        val unclosed = File(Logger.getRecordsFolder("earlier", 1), "2.jpg").apply { writeBytes(byteArrayOf(4)) }

        Smartlook.startWithActivity("key-1", false, TestSupport.openActivity(), null)
        // The local folder disappears only after its upload, so waiting for that means the server
        // already has the record.
        assertTrue(TestSupport.idleUntil { !closed.exists() })
        val uploaded = server.records.single()
        // The server files a record as sid/index, so the path must read the init sid, then 0.
        assertEquals("$sid/0", uploaded.parentFile.name + "/" + uploaded.name)
        assertEquals("{\"session_start\":1}", File(uploaded, "record.json").readText())
        // The 3-byte frame written as 1.jpg arrives in a frames subfolder with its size unchanged.
        assertEquals(3L, File(uploaded, "frames/1.jpg").length())
        // Record 1 has no record.json and stays on disk untouched.
        assertTrue(unclosed.exists())
    }
}
