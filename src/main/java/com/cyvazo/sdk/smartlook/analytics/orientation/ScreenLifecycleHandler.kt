/*
 * Registers for activity lifecycle callbacks and treats each resumed activity as the current
 * screen. On resume it records the screen size, installs the window touch callback and a keyboard
 * listener, and reports a view appear plus a "start" view state under a fresh screen id. On pause
 * it reports the matching "stop" with the elapsed time, stops keyboard listening and drops the
 * activity. activate() must run first: it registers the callbacks once and enables the orientation
 * listener. screenId and screenStart carry state from resume to pause.
 */
package com.cyvazo.sdk.smartlook.analytics.orientation

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import com.cyvazo.sdk.smartlook.analytics.events3.KeyboardEvent
import com.cyvazo.sdk.smartlook.analytics.events3.Orientation
import com.cyvazo.sdk.smartlook.analytics.events3.ViewAppearEvent
import com.cyvazo.sdk.smartlook.analytics.events3.ViewFrame
import com.cyvazo.sdk.smartlook.analytics.keyboard.KeyboardDetector
import com.cyvazo.sdk.smartlook.analytics.monitoring.events3.KeyboardRect
import com.cyvazo.sdk.smartlook.analytics.window.WindowCallbackInstaller
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.util.ApplicationHolder
import com.cyvazo.sdk.smartlook.util.IdGenerator
import com.cyvazo.sdk.smartlook.util.ScreenMetrics
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Follows the resumed activity: the attached one is the one frames are taken of, and its
 * touches, keyboard, appearance and screen start and stop are tracked.
 */
internal class ScreenLifecycleHandler : Application.ActivityLifecycleCallbacks {

    /**
     * Set by activate(); orientation changes are reported only while it is true.
     */
    val isActive = AtomicBoolean(false)

    /**
     * Whether the check response allows recording.
     */
    val isEnabled = AtomicBoolean(false)

    /**
     * Background of each frame, seen where the decor view draws nothing.
     */
    var color: Int = Color.BLACK

    /**
     * Volatile so that readers on other threads see the latest attach or clear. Weak so that
     * holding it does not keep a destroyed activity alive.
     */
    @Volatile
    private var activity: WeakReference<Activity>? = null

    private var screenSize: Point? = null

    /**
     * Prevents registering the lifecycle callbacks twice when activate() is called again.
     */
    private var isRegistered = false

    // Id and start time of the attached activity's screen, for its "stop" state.
    private var screenId = ""
    private var screenStart = 0L

    /**
     * Forwards each keyboard change stamped with the current wall-clock time, copying the rect's
     * four values into a new ViewFrame.
     */
    private val keyboardListener = object : KeyboardDetector.OnKeyboardVisibilityListener {
        override fun onKeyboardVisibilityChanged(visibility: String, keyboardRect: KeyboardRect) {
            ServiceLocator.sessionHandler.trackKeyboard(KeyboardEvent(visibility, System.currentTimeMillis(),
                    ViewFrame(keyboardRect.x, keyboardRect.y, keyboardRect.width, keyboardRect.height)))
        }
    }

    /**
     * Lazy because it needs the application context; it is created on the first activate().
     */
    private val orientationListener by lazy {
        object : ScreenOrientationListener(ApplicationHolder.getApplicationContext()) {
            override fun onOrientationModeChanged(oldOrientation: Int, newOrientation: Int) {
                if (isActive.get()) {
                    ServiceLocator.sessionHandler.trackOrientation(Orientation(System.currentTimeMillis(), newOrientation))
                }
            }
        }
    }

    /**
     * Null before any attach, after a pause, or once the activity has been garbage collected.
     */
    fun currentActivity(): Activity? = activity?.get()

    fun attachActivity(activity: Activity) {
        this.activity = WeakReference(activity)
        ScreenMetrics.updateScreenSize(activity)
        // toInt truncates any fractional part of the measured size.
        screenSize = Point(ScreenMetrics.getScreenWidth().toInt(), ScreenMetrics.getScreenHeight().toInt())
        WindowCallbackInstaller(activity.window).installCallback(ServiceLocator.sessionHandler, ServiceLocator.sessionHandler)
        KeyboardDetector.startListening(activity, keyboardListener)

        // A new id on every attach pairs this start with the stop sent from onActivityPaused.
        screenId = IdGenerator.generateUrlSafeId()
        screenStart = System.currentTimeMillis()
        ServiceLocator.sessionHandler.trackViewAppear(ViewAppearEvent(activity.javaClass.simpleName, screenStart))
        // A start carries duration 0; the stop carries the time elapsed since screenStart.
        ServiceLocator.tracker.trackViewStateEvent(activity.javaClass.simpleName, screenId, 0, "activity", "start")
    }

    fun clearActivity() {
        activity = null
    }

    fun stop() {
        ServiceLocator.smartlookApi.stop()
    }

    /**
     * Null until an activity has been attached.
     */
    fun getScreenSize(): Point? = screenSize

    /**
     * Safe to call repeatedly: registration happens only once, while the flag and the orientation
     * listener are set on every call.
     */
    fun activate() {
        isActive.set(true)
        if (!isRegistered) {
            (ApplicationHolder.getApplicationContext() as Application).registerActivityLifecycleCallbacks(this)
            isRegistered = true
        }
        orientationListener.enable()
    }

    override fun onActivityResumed(activity: Activity) {
        attachActivity(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // Uses the id and start time from the last attach. For example, resumed at 1000 ms and
        // paused at 4500 ms gives a stop with duration 3500.
        ServiceLocator.tracker.trackViewStateEvent(activity.javaClass.simpleName, screenId,
                System.currentTimeMillis() - screenStart, "activity", "stop")
        KeyboardDetector.stopListening(activity)
        clearActivity()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
