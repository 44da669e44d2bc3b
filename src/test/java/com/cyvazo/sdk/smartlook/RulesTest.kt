/*
 * Rules of several helpers, one test each. JSON is validated against required and optional names.
 * Stored settings are read back and checked for consistency. JSON properties are merged and
 * bundles converted. A record's close time is derived from its start. Log levels are filtered by
 * allowed colours. One test covers which views are masked, another the WebView rects when the
 * page's reply is not an array.
 */
package com.cyvazo.sdk.smartlook

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.cyvazo.sdk.smartlook.analytics.capture.mask.RectTransformer
import com.cyvazo.sdk.smartlook.analytics.events3.RecordData
import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.c.JsonName
import com.cyvazo.sdk.smartlook.c.JsonSerializable
import com.cyvazo.sdk.smartlook.c.JsonValidator
import com.cyvazo.sdk.smartlook.util.BundleConverter
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import com.cyvazo.sdk.smartlook.util.WebViewBounds
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun validatorChecksRequiredAndUnknownNames() {
        // The second argument marks a name optional: name is required, opt is not.
        val names = listOf(JsonName("name", false), JsonName("opt", true))
        assertFalse(JsonValidator.validate("""{"opt":1}""", names))
        // An unlisted name fails validation even when the required ones are present.
        assertFalse(JsonValidator.validate("""{"name":1,"x":2}""", names))
        assertTrue(JsonValidator.validate("""{"name":1}""", names))
        // Malformed JSON gives false.
        assertFalse(JsonValidator.validate("{name", names))
    }

    @Test
    fun storedSettingsReadBackAndStayConsistent() {
        // Every section filled, so each can be read back and compared on its own.
        val cr = CheckResponse("v1", CheckResponse.RecordingSettings(true, "http://w", true),
            CheckResponse.AnalyticsSettings(true, "http://a"), CheckResponse.SDKOptions("g", 2, 100, 640, 60, true),
            CheckResponse.Consent(ip = true))
        SdkPreferences.setSdkSettings(cr)
        assertEquals(cr.recording, SdkPreferences.recordingSettings)
        assertEquals(cr.analytics, SdkPreferences.analyticsSettings)
        assertEquals(cr.options, SdkPreferences.sdkOptions)
        assertEquals(cr.consent, SdkPreferences.consent)
        // Consistent while the stored parts are as written.
        assertTrue(SdkPreferences.isConsistent)
        // Overwriting SDK_OPTIONS with an extra field makes the consistency check fail.
        SdkPreferences.putObject(object : JsonSerializable {
            override fun toJson() = cr.options.toJson().put("extra", 1)
        }, "SDK_OPTIONS")
        assertFalse(SdkPreferences.isConsistent)
    }

    @Test
    fun mergeKeepsEventKeysAndUpdatesReplace() {
        // Earlier JSONs win: a comes from the first, b from the second, c only from the last, and
        // the null entry is skipped.
        val merged = BundleConverter.mergeJsons(listOf(JSONObject("""{"a":"e"}"""), null,
            JSONObject("""{"a":"g","b":"g"}"""), JSONObject("""{"a":"s","b":"s","c":"s"}""")), false)
        assertEquals("""{"a":"e","b":"g","c":"s"}""", merged.toString())
        // With true, the update replaces b: {a:1,b:1} plus {b:2} gives {a:1,b:2}.
        assertEquals("""{"a":1,"b":2}""",
            BundleConverter.mergeProperties(JSONObject("""{"a":1,"b":1}"""), """{"b":2}""", true).toString())
        // String and int values keep their types in the JSON.
        val json = BundleConverter.toJson(Bundle().apply { putString("s", "x"); putInt("i", 3) })!!
        assertEquals("x", json.getString("s"))
        assertEquals(3, json.getInt("i"))
        // A null bundle gives null.
        assertNull(BundleConverter.toJson(null))
    }

    @Test
    fun recordDataClosesAtStartPlusDuration() {
        // The two times differ by 1 min 30.5 s, which is the 90 500 ms duration added to the start
        // of 1 600 000 000 000 ms.
        val expected = RecordData(3, "2020-09-13T12:26:40.000Z", "2020-09-13T12:28:10.500Z")
        assertEquals(expected, RecordData("3", 1_600_000_000_000, 90_500))
        val json = JSONObject().put("session_start", 1_600_000_000_000).put("session_duration", 90_500)
        // Reads session_start and session_duration from a record JSON for the same result.
        assertEquals(expected, RecordData.fromRecordJSON("3", json))
    }

    @Test
    fun allowedColorsFilterLogLevels() {
        // Logs at the level under tag T, reports whether it was printed, and clears the log for
        // the next call.
        fun printed(level: Int): Boolean {
            Logger.info(level, "T", "m$level")
            return ShadowLog.getLogsForTag("T").any { it.msg == "m$level" }.also { ShadowLog.clear() }
        }
        // By default level 0 prints and level 1 does not.
        assertTrue(printed(0))
        assertFalse(printed(1))
        // Allowing only level 1 turns both around.
        Smartlook.setAllowedColors(mutableListOf(1))
        assertTrue(printed(1))
        assertFalse(printed(0))
    }

    @Test
    fun maskTargetRule() {
        val ctx = RuntimeEnvironment.getApplication()
        val secure = View(ctx)
        val unsecure = TextView(ctx)
        val web = WebView(ctx)
        // secure is in the secure list, unsecure in the unsecure list, and TextView is a masked
        // class.
        fun masked(v: View) = RectTransformer.isMaskTarget(v, listOf(WeakReference(secure)),
            listOf(WeakReference(unsecure)), listOf(TextView::class.java))
        assertTrue(masked(secure))
        // Any TextView is masked by its class.
        assertTrue(masked(TextView(ctx)))
        // The unsecure list overrides the masked class.
        assertFalse(masked(unsecure))
        // A plain View in no list and of no masked class is left alone.
        assertFalse(masked(View(ctx)))
        // A WebView is masked without being listed.
        assertTrue(masked(web))
        SdkPreferences.setSdkExperimental(true)
        // With the experimental setting on, a WebView is no longer masked outright.
        assertFalse(masked(web))
    }

    @Test
    fun webViewReplyThatIsNotAnArrayGivesNoRects() {
        val activity = TestSupport.openActivity()
        val web = WebView(activity).apply { settings.javaScriptEnabled = true }
        (activity.field.parent as LinearLayout).addView(web, LinearLayout.LayoutParams(300, 300))
        var rects: List<Rect>? = null
        // getBoundingRects runs on its own thread and is joined later, while the test drives the
        // main looper.
        val caller = Thread { rects = WebViewBounds.getBoundingRects(web) }.apply { start() }
        // Waits until the script has been evaluated and its callback is waiting.
        assertTrue(TestSupport.idleUntil { shadowOf(web).lastEvaluatedJavascriptCallback != null })
        // A reply of null, not an array, yields an empty list rather than null.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        // Waits at most 5 s for the caller.
        caller.join(5000)
        assertEquals(emptyList<Rect>(), rects)
    }
}
