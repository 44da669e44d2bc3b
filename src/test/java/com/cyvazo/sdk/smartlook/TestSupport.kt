package com.cyvazo.sdk.smartlook

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.RecordingServer

/** A screen of the app under test: a text field and a button. */
class TestActivity : Activity() {
    lateinit var field: EditText
    lateinit var button: Button
    var clicks = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        field = EditText(this).apply { setText("secret") }
        button = Button(this).apply { text = "Go"; setOnClickListener { clicks++ } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(field, LinearLayout.LayoutParams(400, 120))
            addView(button, LinearLayout.LayoutParams(400, 120))
        })
    }
}

/** Starts the stand-in on loopback and points the SDK at it; runs the main looper while waiting. */
object TestSupport {
    fun startServer(): RecordingServer =
        RecordingServer().start().also { System.setProperty("smartlook.api.url", it.baseUrl) }

    fun openActivity(): TestActivity = Robolectric.buildActivity(TestActivity::class.java).setup().get()

    /**
     * Alternates running queued main-looper tasks, testing the condition and sleeping 20 ms so
     * other threads can progress. It returns true as soon as the condition holds and false after
     * the timeout. With a timeout of zero or less it returns false without checking the condition
     * once.
     */
    fun idleUntil(timeoutMillis: Long = 15000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun idleFor(millis: Long) {
        // The condition never holds, so this always runs the looper for the whole period.
        idleUntil(millis) { false }
    }
}
