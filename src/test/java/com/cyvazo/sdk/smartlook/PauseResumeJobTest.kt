/*
 * Drives a session through start, pause, resume and stop, then a fresh start. It checks the
 * uploaded records and the frames on disk. frames counts JPEGs under the records root, which drop
 * to zero once a closed record is uploaded and removed. The server's framerate and
 * maxRecordDuration are returned in its check response, so setting them before a start changes the
 * frame interval and when a record closes.
 */
package com.cyvazo.sdk.smartlook

import com.cyvazo.sdk.smartlook.util.Logger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Pause stops the frames and closes the record, a start resumes at the next record, stop ends the session. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PauseResumeJobTest {
    @Test
    fun pausesResumesAndStops() {
        // 4 fps puts frames 250 ms apart.
        val server = TestSupport.startServer().apply { framerate = 4 }
        val activity = TestSupport.openActivity()
        fun frames() = Logger.getRecordsRoot().walk().count { it.name.endsWith(".jpg") }
        // session_start is shared by a session's records and differs for a new session.
        fun start(folder: File) = JSONObject(File(folder, "record.json").readText()).getLong("session_start")

        Smartlook.startWithActivity("key-1", false, activity, null)
        TestSupport.idleFor(1500)
        Smartlook.pauseSdk()
        assertFalse(Smartlook.isRecording())
        assertTrue(Smartlook.isPausedFlag)
        // The closed record is uploaded and removed; no frame is taken while paused.
        assertTrue(TestSupport.idleUntil { server.records.size == 1 && frames() == 0 })
        // 1.5 more seconds paused must add no frames.
        TestSupport.idleFor(1500)
        assertEquals(0, frames())

        Smartlook.startSdk()
        assertTrue(Smartlook.isRecording())
        TestSupport.idleFor(1500)
        Smartlook.stopSession()
        assertFalse(Smartlook.isRecording())
        assertTrue(TestSupport.idleUntil { server.records.size == 2 })
        val (first, second) = server.records
        assertEquals(listOf("0", "1"), listOf(first.name, second.name))
        // Both records sit under the same sid folder.
        assertEquals(first.parentFile, second.parentFile)
        assertEquals(start(first), start(second))
        // The resumed record runs at the check response's 4 fps: about 250 ms apart.
        val times = second.resolve("frames").list()!!.map { it.removeSuffix(".jpg").toLong() }.sorted()
        // Median gap between sorted timestamps, robust to one late frame: gaps 240, 250, 900 give
        // 250.
        val median = times.zipWithNext { a, b -> b - a }.sorted().let { it[it.size / 2] }
        assertTrue("$median ms", median in 200..350)

        // After a stop a start begins a new session, numbered from record 0 again; a record that
        // reaches the check response's maxRecordDuration (1 s here) closes while recording goes on.
        server.maxRecordDuration = 1
        Smartlook.start()
        assertTrue(TestSupport.idleUntil { server.records.size == 4 })
        assertTrue(Smartlook.isRecording())
        // Records after the first two are named 0-1 and 1-1, so numbering starts again at 0.
        assertEquals(listOf("0-1", "1-1"), server.records.drop(2).map { it.name })
        assertNotEquals(start(first), start(server.records[2]))
    }
}
