package com.cyvazo.sdk.smartlook

import android.app.Activity
import android.os.Bundle
import android.support.annotation.ColorInt
import android.text.TextUtils
import android.view.View

import com.cyvazo.sdk.smartlook.analytics.capture.mask.ViewMasker
import com.cyvazo.sdk.smartlook.analytics.video.scope.ActivityScopeTracker
import com.cyvazo.sdk.smartlook.locator.NetworkLocator
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.request.ApiConfig
import com.cyvazo.sdk.smartlook.util.BundleConverter
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import com.cyvazo.sdk.smartlook.util.SystemInfo

import org.json.JSONObject

abstract class SmartlookBase {

    companion object

    var isStarted = false
    var isPaused = false

    /**
     * With the engine fixed to "unity", this always returns true, so every start turns GL surface
     * capture on.
     */
    private fun isCrossPlatformEngine(): Boolean {
        val engine = "unity"
        return engine == "unreal" || engine == "unity" || engine == "unityLite" ||
                engine == "cocos" || engine == "flutter"
    }

    /**
     * Each handler is fetched from ServiceLocator on first use, so nothing is fetched until a
     * method needs it.
     */
    private val crashTrackingHandler by lazy { ServiceLocator.crashTrackingHandler }
    private val anrTrackingHandler by lazy { ServiceLocator.anrTrackingHandler }
    private val screenLifecycleHandler by lazy { ServiceLocator.screenLifecycleHandler }
    private val tracker by lazy { ServiceLocator.tracker }
    private val sessionHandler by lazy { ServiceLocator.sessionHandler }
    private val videoCaptureHandler by lazy { ServiceLocator.videoCaptureHandler }

    open fun startSafely(
        apiKey: String,
        shouldRecordWebView: Boolean,
        defaultActivityScopeTrackerTheme: Int?
    ) {
        // Any exception from the first attempt leads to a retry with no activity, including one
        // thrown inside startInternal itself. Because isStarted is set only at the end, the retry
        // runs every step again.
        try {
            startInternal(
                apiKey,
                screenLifecycleHandler.currentActivity(),
                shouldRecordWebView,
                defaultActivityScopeTrackerTheme
            )
        } catch (e: Exception) {
            startInternal(apiKey, null, shouldRecordWebView, defaultActivityScopeTrackerTheme)
        }
        startSdk()
    }

    /**
     * Same as startSafely but never calls startSdk, so recording is not started here.
     */
    open fun startSafelyAndReturn(
        apiKey: String,
        shouldRecordWebView: Boolean,
        defaultActivityScopeTrackerTheme: Int?
    ) {
        try {
            startInternal(
                apiKey,
                screenLifecycleHandler.currentActivity(),
                shouldRecordWebView,
                defaultActivityScopeTrackerTheme
            )
        } catch (e: Exception) {
            startInternal(apiKey, null, shouldRecordWebView, defaultActivityScopeTrackerTheme)
        }
    }

    open fun startWithKey(
        apiKey: String,
        shouldRecordWebView: Boolean,
        defaultActivityScopeTrackerTheme: Int?
    ) {
        // Passing null makes startInternal try the current activity itself.
        startInternal(apiKey, null, shouldRecordWebView, defaultActivityScopeTrackerTheme)
        startSdk()
    }

    open fun startWithActivity(
        apiKey: String,
        shouldRecordWebView: Boolean,
        activity: Activity,
        defaultActivityScopeTrackerTheme: Int?
    ) {
        startInternal(apiKey, activity, shouldRecordWebView, defaultActivityScopeTrackerTheme)
        startSdk()
    }

    /**
     * Unlike startWithActivity, this does not call startSdk.
     */
    fun startActivityInternal(
        apiKey: String,
        shouldRecordWebView: Boolean,
        activity: Activity,
        defaultActivityScopeTrackerTheme: Int?
    ) {
        startInternal(apiKey, activity, shouldRecordWebView, defaultActivityScopeTrackerTheme)
    }

    open fun startInternal(
        apiKey: String,
        activity: Activity?,
        shouldRecordWebView: Boolean,
        defaultActivityScopeTrackerTheme: Int?
    ) {
        // Later calls do nothing once a start has finished. An empty key returns with isStarted
        // still false, so a later call can retry.
        if (isStarted || !isApiKeyValid(apiKey)) return

        Logger.reset()
        SdkPreferences.setLastKnownSdkVersion(SystemInfo.sdkVersion)
        applyRecordingFlags(shouldRecordWebView, isCrossPlatformEngine())
        ActivityScopeTracker.defaultTheme = defaultActivityScopeTrackerTheme
        crashTrackingHandler.start()
        anrTrackingHandler.start()

        // An explicit activity wins. Otherwise the current one is used, and a failed lookup counts
        // as no activity.
        val lifecycleActivity = activity ?: try {
            screenLifecycleHandler.currentActivity()
        } catch (e: Exception) {
            null
        }

        if (lifecycleActivity != null) {
            screenLifecycleHandler.attachActivity(lifecycleActivity)
        } else {
            // With no activity, any previously attached one is cleared.
            screenLifecycleHandler.clearActivity()
        }

        setApiKey(apiKey)

        // Set last, so an exception in any earlier step leaves the SDK unstarted.
        isStarted = true
    }

    fun applyRecordingFlags(shouldRecordWebView: Boolean, shouldRecordGlSurfaceView: Boolean) {
        // The WebView choice is stored under sdkExperimental.
        SdkPreferences.setSdkExperimental(shouldRecordWebView)
        SdkPreferences.setGlSurfaceCapture(shouldRecordGlSurfaceView)
    }

    fun startSdk() {
        Smartlook.start()
    }

    fun pauseSdk() {
        Smartlook.pause()
    }

    /**
     * @return `true` when the SDK is started, the screen lifecycle handler is active
     * and the session is recording, `false` otherwise
     */
    fun isRecording(): Boolean =
        isStarted && screenLifecycleHandler.isActive.get() && sessionHandler.isSessionRecording

    fun setColor(@ColorInt value: Int) {
        screenLifecycleHandler.color = value
    }

    fun stopSession() {
        screenLifecycleHandler.stop()
    }

    fun isRecordingEnabled(): Boolean =
        screenLifecycleHandler.isEnabled.get()

    fun addInclusiveView(view: View) {
        sessionHandler.addInclusiveView(view)
    }

    /**
     * An empty list changes nothing; the other list variants behave the same way.
     */
    fun addInclusiveViews(views: List<View>) {
        views.forEach(::addInclusiveView)
    }

    fun addExcludedView(view: View) {
        sessionHandler.addExcludedView(view)
    }

    fun addExcludedViews(views: List<View>) {
        views.forEach(::addExcludedView)
    }

    fun addSecureView(view: View) {
        sessionHandler.addSecureView(view)
    }

    fun addSecureViews(views: List<View>) {
        views.forEach(::addSecureView)
    }

    fun addUnsecureView(view: View) {
        sessionHandler.addUnsecureView(view)
    }

    fun addUnsecureViews(views: List<View>) {
        views.forEach(::addUnsecureView)
    }

    fun addMaskedClass(clazz: Class<*>) {
        sessionHandler.addMaskedClass(clazz)
    }

    fun addMaskedClasses(clazzList: List<Class<*>>) {
        clazzList.forEach { addMaskedClass(it) }
    }

    fun removeMaskedClass(clazz: Class<*>) {
        sessionHandler.removeMaskedClass(clazz)
    }

    fun removeMaskedClasses(clazzList: List<Class<*>>) {
        clazzList.forEach { removeMaskedClass(it) }
    }

    fun setHighlightColor(@ColorInt value: Int) {
        ViewMasker.setMaskColor(value)
    }

    /**
     * Stores the name as session user data without properties; empty names are ignored.
     */
    fun trackEvent(eventName: String) {
        // An empty name returns here without touching stored user data.
        if (eventName.isNotEmpty()) trackEventWithObject(eventName, null)
    }

    /**
     * Stores the name and the bundle, converted to JSON, as session user data.
     */
    fun trackEventWithBundle(eventName: String, bundle: Bundle?) {
        // Unlike the JSON variant, this does not check isSdkSetUp first.
        trackEventWithObject(eventName, BundleConverter.toJson(bundle))
    }

    /**
     * Stores the name and the parsed JSON string as session user data; invalid JSON is ignored.
     */
    fun trackEventWithJson(eventName: String, jsonEventParamsString: String?) {
        if (!isSdkSetUp) return

        // Malformed JSON throws and the event is dropped without any log.
        try {
            trackEventWithObject(eventName, JSONObject(jsonEventParamsString))
        } catch (e: Exception) {
            // do nothing
        }
    }

    // Stores the session user data and marks identification as not done when it changed.
    fun trackEventWithObject(eventName: String, jsonObject: JSONObject?) {
        // Compared against the stored values before they are overwritten; swapping these steps
        // would always report no change.
        val isUserChanged = isSessionDataChanged(
            eventName, jsonObject,
            SdkPreferences.getSessionCustomUserId(), SdkPreferences.getSessionCustomUserProps()
        )

        SdkPreferences.setSessionCustomUserId(eventName)
        SdkPreferences.setSessionCustomUserProps(jsonObject?.toString())

        // A missing consent counts as no API consent. Only with a non-empty name, a started SDK
        // and API consent is the identify request sent.
        if (eventName.isNotEmpty() && isSdkSetUp && SdkPreferences.consent?.api == true) {
            if (isUserChanged) {
                SdkPreferences.setIdentifyAlreadyDone(false)
            }
            ServiceLocator.recorderApiHandler.sendIdentify()
        } else if (isUserChanged || !SdkPreferences.isIdentifySent) {
            SdkPreferences.setIdentifyAlreadyDone(false)
        }
    }

    private fun isSessionDataChanged(
        userId: String, jsonData: JSONObject?,
        storedUserId: String?, storedProps: String?
    ): Boolean {
        // Example: with "u1" and "{"a":1}" stored, calling with "u1" and {"a":1} gives false, a
        // different ID gives true, and null props give true.
        return storedUserId != userId ||
                (jsonData != null && (storedProps == null || storedProps != jsonData.toString())
                        || (jsonData == null && storedProps != null))
    }

    fun setCustomProperty(customPropertyScope: String, key: String, value: String) {
        sessionHandler.setCustomProperty(customPropertyScope, key, value)
    }

    /**
     * Track a custom events with just a name.
     *
     * @param eventName e.g. FB LoggedIn
     */
    fun logEvent(eventName: String) {
        if (isSdkSetUp) tracker.trackEvent(eventName)
    }

    /**
     * Track a custom event with a bundle.
     *
     * @param eventName   e.g. Added %ItemName% to Cart
     * @param eventBundle eventBundle object e.g. {"ItemName" : "Shoes", "Category" : "Mens", "Currency" : "USD", "Amount" : "25.00" }
     */
    fun logEventWithBundle(eventName: String, eventBundle: Bundle?) {
        if (isSdkSetUp) tracker.trackEvent(eventName, eventBundle)
    }

    /**
     * Track a custom event with a JSONObject.
     *
     * @param eventName   e.g. Added %ItemName% to Cart
     * @param eventJsonParams eventJsonParams objet e.g. {"ItemName" : "Shoes", "Category" : "Mens", "Currency" : "USD", "Amount" : "25.00" }
     */
    fun logEventWithObject(eventName: String, eventJsonParams: JSONObject) {
        if (isSdkSetUp) tracker.trackEvent(eventName, eventJsonParams)
    }

    /**
     * Track a custom event with a JSONObject.
     *
     * @param eventName   e.g. Added %ItemName% to Cart
     * @param eventJsonParams eventJsonParams object as a string e.g. "{"ItemName" : "Shoes", "Category" : "Mens", "Currency" : "USD", "Amount" : "25.00" }"
     */
    fun logEventWithJson(eventName: String, eventJsonParams: String) {
        if (!isSdkSetUp) return

        try {
            tracker.trackEvent(eventName, JSONObject(eventJsonParams))
        } catch (e: Exception) {
            // do nothing
        }
    }

    /**
     * Track a custom event with a single property.
     */
    fun logEventWithProperty(eventName: String, property: String, value: String) {
        // Goes through logEventWithObject, so the set-up check and its log happen there.
        val json = JSONObject()
        json.put(property, value)
        logEventWithObject(eventName, json)
    }

    /**
     * Returns null rather than an ID when the SDK has not started.
     */
    fun getEventId(eventName: String): String? =
        if (isSdkSetUp) tracker.startTimedEvent(eventName) else null

    /**
     * Start a custom timed event with the event name and event params.
     *
     * @param eventName   Name of the event to whom the properties will be added
     * @param eventParams Bundle object with parameters that should be passed to timed event
     * @return Unique ID used as identificator for the timed event
     */
    fun getEventIdWithBundle(eventName: String, eventParams: Bundle?): String? =
        if (isSdkSetUp) tracker.startTimedEvent(eventName, eventParams) else null

    /**
     * Start a custom timed event with the event name and event params.
     *
     * @param eventName   Name of the event to whom the properties will be added
     * @param jsonEventParams JSONObject with each key, value pair presenting parameters that should be passed to timed event
     * @return Unique ID used as identificator for the timed event
     */
    fun getEventIdWithObject(eventName: String, jsonEventParams: JSONObject): String? =
        if (isSdkSetUp) tracker.startTimedEvent(eventName, jsonEventParams) else null

    /**
     * Cancel a timed event.
     *
     * @param eventName  Name of the timed event
     * @param eventId    Unique ID used as identificator for the timed event
     */
    fun setEventProperty(eventName: String, eventId: String) {
        if (isSdkSetUp) tracker.cancelTimedEvent(eventName, eventId)
    }

    /**
     * End a custom timed event with event name without any custom params.
     *
     * @param eventName  Name of the event to finish
     */
    fun endEvent(eventName: String) {
        if (isSdkSetUp) tracker.stopTimedEvent(eventName)
    }

    /**
     * End a custom timed event with event name and event params.
     *
     * @param eventName   Name of the event to finish
     * @param eventParams Bundle with each key, value pair presenting parameters that should be passed to timed event
     */
    fun endEventWithBundle(eventName: String, eventParams: Bundle?) {
        if (isSdkSetUp) tracker.stopTimedEvent(eventName, eventParams)
    }

    /**
     * End a custom timed event with event name and event params.
     *
     * @param eventName   Name of the event to finish
     * @param jsonEventParams JSONObject with each key, value pair presenting parameters that should be passed to timed event
     */
    fun endEventWithObject(eventName: String, jsonEventParams: JSONObject) {
        if (isSdkSetUp) tracker.stopTimedEvent(eventName, jsonEventParams)
    }


    /**
     * Cancel a timed event with event params.
     *
     * @param eventName   Name of the timed event
     * @param eventId     Unique ID used as identificator for the timed event
     * @param eventParams Bundle object with each key, value pair presenting parameters that should be passed to timed event
     */
    fun logCustomEvent(eventName: String, eventId: String, eventParams: Bundle?) {
        if (isSdkSetUp) tracker.cancelTimedEvent(eventName, eventId, eventParams)
    }

    /**
     * Cancel a timed event with event params.
     *
     * @param eventName   Name of the timed event
     * @param id          Unique ID used as identificator for the timed event
     * @param eventParams JSONObject with each key, value pair presenting parameters that should be passed to timed event
     */
    fun logCustomEventWithObject(eventName: String, id: String, eventParams: JSONObject) {
        if (isSdkSetUp) tracker.cancelTimedEvent(eventName, id, eventParams)
    }

    fun setSessionData(sessionParams: JSONObject, shouldFlush: Boolean) {
        if (isSdkSetUp) tracker.updateProperties(sessionParams, shouldFlush)
    }

    fun setSessionBundle(sessionParamsBundle: Bundle, shouldFlush: Boolean) {
        if (isSdkSetUp) tracker.updateProperties(
            BundleConverter.toJson(sessionParamsBundle),
            shouldFlush
        )
    }

    fun setSessionJson(jsonSessionParams: String, shouldFlush: Boolean) {
        if (!isSdkSetUp) return

        try {
            tracker.updateProperties(JSONObject(jsonSessionParams), shouldFlush)
        } catch (e: Exception) {
            // do nothing
        }
    }

    /**
     * Set custom property to session
     *
     * @param key   Name of property
     * @param value Value of property
     */
    fun setSessionProperty(key: String, value: String, shouldFlush: Boolean) {
        if (isSdkSetUp) tracker.updateProperties(JSONObject().put(key, value), shouldFlush)
    }

    fun setUserIdentifier(key: String) {
        if (isSdkSetUp) tracker.removeProperty(key)
    }

    /**
     * Resets the tracking handler.
     */
    fun flushEvents() {
        if (isSdkSetUp) tracker.reset()
    }

    /**
     * Sets the log levels whose messages are written to the log.
     *
     * @param colors List of allowed log levels
     */
    fun setAllowedColors(colors: MutableList<Int?>) {
        Logger.allowedLevels = colors
    }

    fun setUploadEnabled(enabled: Boolean) {
        // Calls made before start are ignored, and the setting is not kept for later.
        if (isSdkSetUp) SdkPreferences.setCrashlyticsEnabled(enabled)
    }

    /**
     * Reads and writes isPaused; there is no separate state.
     */
    var isPausedFlag: Boolean
        get() = isPaused
        set(paused) {
            this.isPaused = paused
        }

    fun ignoreInt(value: Int) {

    }

    fun setApiKey(apiKey: String) {
        // A "beta_" key switches NetworkLocator to ApiConfig(1). Other keys leave the config as it
        // was.
        if (apiKey.startsWith("beta_")) {
            NetworkLocator.config = ApiConfig(1)
            // replace removes every occurrence, not just the prefix: "beta_x_beta_y" becomes
            // "x_y".
            SdkPreferences.setSdkSettingKey(apiKey.replace("beta_", ""))
        } else {
            SdkPreferences.setSdkSettingKey(apiKey)
        }
    }

    val isSdkSetUp: Boolean
        get() {
            // Every gated call logs this while the SDK is not started, so repeated calls log
            // repeatedly.
            if (!isStarted) Logger.info(
                0,
                "Smartlook",
                "Smartlook setup failed! Did you call setup() with correct Smartlook api key? "
            )
            return isStarted
        }

    fun isApiKeyValid(apiKey: String): Boolean {
        // Only emptiness is checked; a key of spaces passes.
        if (TextUtils.isEmpty(apiKey)) {
            Logger.info(0, "Smartlook", "Smartlook api key cannot be empty!")
            return false
        }
        return true
    }
}
