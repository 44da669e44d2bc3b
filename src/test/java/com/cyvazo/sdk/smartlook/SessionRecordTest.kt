/*
 * Checks how a SessionRecord serializes for a 1000x2000 screen captured into 500x500 video.
 * Coordinates are scaled by the orientation in force at each event's time, and times become
 * offsets. The session's tracked custom event is included, and the JSON survives a
 * parse-and-serialize round trip.
 */
package com.cyvazo.sdk.smartlook

import android.view.Surface
import com.cyvazo.sdk.smartlook.analytics.capture.mask.VideoSize
import com.cyvazo.sdk.smartlook.analytics.events3.Multitouch
import com.cyvazo.sdk.smartlook.analytics.events3.Orientation
import com.cyvazo.sdk.smartlook.analytics.events3.PointerTouch
import com.cyvazo.sdk.smartlook.analytics.events3.SessionRecord
import com.cyvazo.sdk.smartlook.analytics.events3.ViewAppearEvent
import com.cyvazo.sdk.smartlook.analytics.events3.ViewFrame
import com.cyvazo.sdk.smartlook.analytics.events3.ViewSelectorInfo
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import com.cyvazo.sdk.smartlook.util.toJsonObjectList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRecordTest {
    @Test
    fun normalizesTimesAndRatiosPerOrientation() {
        SdkPreferences.setVideoSize(VideoSize(500, 500))
        ServiceLocator.videoCaptureHandler.apply { videoWidth = 500; videoHeight = 500 }
        val name = ServiceLocator.sessionHandler.startSession().sessionName
        ServiceLocator.tracker.trackEvent("buy", null as JSONObject?)
        val t = 1_000_000L
        fun touch(time: Long) = Multitouch(listOf(PointerTouch(400, 800, 0)), time)
        // Screen 1000x2000: orientation 0 scales by (0.5, 0.25), orientation 1 by (0.25, 0.5).
        val json = SessionRecord(listOf(touch(t + 1000), touch(t + 3000)),
            listOf(ViewSelectorInfo("s", "A", "v", "a/v", 0, t + 3000, ViewFrame(40, 80, 400, 800))),
            listOf(ViewAppearEvent("A", t + 100)), listOf(Orientation(t + 2000, Surface.ROTATION_90)),
            emptyList(), emptyList(), t, name, 0, t + 500, 1000.0, 2000.0).toJson()
        fun <T> list(key: String, parse: (JSONObject) -> T) = json.getJSONArray(key).toJsonObjectList().map(parse)
        // The touch at t+1000 comes before the rotation at t+2000, so it becomes (400*0.5,
        // 800*0.25) = (200, 200) at 1000-500 = 500. The touch at t+3000 comes after it, so it
        // becomes (400*0.25, 800*0.5) = (100, 400) at 3000-500 = 2500.
        assertEquals(listOf(Multitouch(listOf(PointerTouch(200, 200, 0)), 500), Multitouch(listOf(PointerTouch(100, 400, 0)), 2500)),
            list("multi_touches") { Multitouch.fromJson(it) })
        // The selector event at t+3000 also uses the rotated factors, so its frame (40, 80, 400,
        // 800) becomes (10, 40, 100, 400).
        assertEquals(listOf(ViewSelectorInfo("s", "A", "v", "a/v", 0, 2500, ViewFrame(10, 40, 100, 400))),
            list("selector_events") { ViewSelectorInfo.fromJson(it) })
        // Appear and orientation times are offsets from t, not from t+500: t+100 gives 100 and
        // t+2000 gives 2000.
        assertEquals(listOf(ViewAppearEvent("A", 100)), list("vc_appear_events") { ViewAppearEvent.fromJson(it) })
        assertEquals(listOf(Orientation(2000, Surface.ROTATION_90)), list("orientation_events") { Orientation.fromJson(it) })
        assertEquals(listOf("buy"), list("custom_events") { it.getString("name") })
        // A record read back from JSON serializes to the same text, so parsing must not shift or
        // scale the values a second time.
        assertEquals(json.toString(), SessionRecord.fromJson(json).toJson().toString())
    }
}
