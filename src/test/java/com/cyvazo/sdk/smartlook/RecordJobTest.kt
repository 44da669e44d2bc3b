/*
 * Runs a full recording. It starts on an activity, taps the button through the window callback as
 * real touch input arrives, then pauses and inspects the uploaded record. record.json must
 * round-trip through SessionRecord, and touches must be scaled to the video size. The click must
 * produce a selector event naming the activity and button, and frames must be about 500 ms apart.
 */
package com.cyvazo.sdk.smartlook

import android.os.SystemClock
import android.view.MotionEvent
import com.cyvazo.sdk.smartlook.analytics.events3.SessionRecord
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** A started SDK records the screen's frames, touches and clicks into an uploaded record. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordJobTest {
    @Test
    fun recordsFramesTouchesAndClicksIntoAnUploadedRecord() {
        val server = TestSupport.startServer()
        val activity = TestSupport.openActivity()
        Smartlook.startWithActivity("key-1", false, activity, null)
        assertTrue(Smartlook.isRecording())
        // A second of recording before the tap.
        TestSupport.idleFor(1000)

        // A tap on the button, delivered to the window as the system does.
        val at = IntArray(2).also { activity.button.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up share one time and point, 50 and 60 px inside the button, as window
            // coordinates.
            activity.window.callback.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + 50f, at[1] + 60f, 0))
        }
        TestSupport.idleFor(2000)
        Smartlook.pauseSdk()
        assertTrue(TestSupport.idleUntil { server.records.isNotEmpty() })
        // The app still sees exactly one click.
        assertEquals(1, activity.clicks)

        val folder = server.records.single()
        val json = JSONObject(File(folder, "record.json").readText())
        // Parsing and re-serialising gives the same JSON, so SessionRecord keeps every field.
        assertEquals(json.toString(), SessionRecord.fromJson(json).toJson().toString())
        // Down and up, scaled like the frames (320 px wide screen, 160 px wide video).
        val touches = json.getJSONArray("multi_touches")
        assertEquals(2, touches.length())
        // Index 1 is the up event; a button at x 20 gives (20 + 50) / 2 = 35.
        assertEquals((at[0] + 50) / 2, touches.getJSONObject(1).getJSONArray("touches").getJSONObject(0).getInt("x"))
        val selector = json.getJSONArray("selector_events").getJSONObject(0)
        // The selector names the activity and the tapped view's class.
        assertEquals("TestActivity/Button", selector.getString("activityName") + "/" + selector.getString("viewName"))

        // Frames at the check response's rate (2 fps): about 500 ms apart.
        val times = folder.resolve("frames").list()!!.map { it.removeSuffix(".jpg").toLong() }.sorted()
        val median = times.zipWithNext { a, b -> b - a }.sorted().let { it[it.size / 2] }
        // 420 to 650 ms brackets the expected 500 ms.
        assertTrue("$median ms", median in 420..650)
    }
}
