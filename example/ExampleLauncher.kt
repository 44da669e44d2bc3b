/*
 * Sets the server URL as a system property before the activity is built, so it is in place before
 * onCreate starts the SDK. The test then idles the main looper in real time so that posted work
 * and timers can run. It sends one tap through the window and polls the server's collections until
 * the expected uploads appear. Native graphics mode lets the decor view really draw frames.
 * Results are only printed to standard output, and nothing is asserted.
 */
package example

import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.cyvazo.sdk.smartlook.Smartlook
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.RecordingServer
import java.io.File

/**
 * Runs ExampleActivity under Robolectric (the host) against the recording-server stand-in,
 * presses its button, lets frames be taken, pauses and prints what the stand-in received.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleLauncher {

    @Test
    fun run() {
        // The folder is deleted first, so the server starts with no files from an earlier run.
        val server = RecordingServer(File("target/example-server").apply { deleteRecursively() }).start()
        System.setProperty("smartlook.api.url", server.baseUrl)

        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        Smartlook.setHighlightColor(Color.MAGENTA)
        // Two seconds of real time, with the main looper idled every 20 ms, give the work posted
        // during start time to run.
        runMainLooper(2000)

        // A press on the button, delivered through the window as the system delivers it.
        val pay = activity.pay
        // Window coordinates match the space that the window callback's dispatchTouchEvent
        // receives, and the tap lands at the button's centre.
        val location = IntArray(2).also { pay.getLocationInWindow(it) }
        val x = location[0] + pay.width / 2f
        val y = location[1] + pay.height / 2f
        val time = SystemClock.uptimeMillis()
        // DOWN and UP share the same down time, and the UP is stamped 80 ms later with metastate
        // 0, so the button sees a normal short press.
        activity.window.callback.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.window.callback.dispatchTouchEvent(MotionEvent.obtain(time, time + 80, MotionEvent.ACTION_UP, x, y, 0))
        // Tracked events are uploaded every 20 seconds; closed records on pause.
        waitFor { server.events.values.any { it.getString("name") == "pay pressed" } }
        Smartlook.pauseSdk()
        waitFor { server.records.isNotEmpty() }

        println("\n==== What the recording-server stand-in received ====")
        server.checks.forEach { println("check:    key=${it.optString("key")}") }
        server.inits.forEach { println("init:     vid=${it.optString("vid")}") }
        server.identifies.forEach { println("identify: uid=${it.optString("uid")} props=${it.optJSONObject("props")}") }
        server.events.values.forEach { println("event:    ${it.getString("type")} '${it.getString("name")}' props=${it.optJSONObject("props")}") }
        server.records.forEach { folder ->
            val record = JSONObject(File(folder, "record.json").readText())
            println("record:   $folder")
            println("  touches:       ${record.getJSONArray("multi_touches")}")
            println("  selectors:     ${record.getJSONArray("selector_events")}")
            val custom = record.getJSONArray("custom_events")
            (0 until custom.length()).map { custom.getJSONObject(it) }.forEach {
                println("  custom event:  '${it.getString("name")}' duration=${it.getLong("duration")} props=${it.optJSONObject("props")}")
            }
            // listFiles returns null for a missing folder, and orEmpty turns that into an empty
            // list; sorting by path decides which file is reported as last.
            val frames = File(folder, "frames").listFiles().orEmpty().sorted()
            println("  frames:        ${frames.size}, last: ${frames.lastOrNull()?.absolutePath}")
            println("  (the password field is the magenta rectangle at the top of each frame)")
        }
        server.stop()
    }

    /**
     * Re-checks the condition between 100 ms runs of the main looper and gives up silently after
     * 30 seconds, after which the caller carries on as if the condition had been met.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition() && System.currentTimeMillis() < end) runMainLooper(100)
    }

    /**
     * Measured in wall-clock time: each pass runs whatever is due on the main looper, then sleeps
     * 20 ms so background threads such as the capture timer can post more work.
     */
    private fun runMainLooper(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
